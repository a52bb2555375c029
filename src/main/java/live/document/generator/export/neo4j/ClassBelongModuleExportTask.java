/*
 * Emits a BELONG_TO row from each normal class in the call graph to its module, using the class
 * name and the module value reported by the class.
 */
package live.document.generator.export.neo4j;

import java.util.Collections;
import java.util.stream.Stream;

import live.document.scanner.CallGraph;

/**
 * Export the belong to relation ship between class and module.
 */
public class ClassBelongModuleExportTask extends RelationExportTask {
    private CallGraph callGraph;

    public ClassBelongModuleExportTask(CallGraph callGraph) {
        // With no extra properties, each row is just the class key followed by the module key.
        super("BELONG_TO", Collections.emptyList(), Neo4jIndexNames.Clazz, Neo4jIndexNames.Module);

        this.callGraph = callGraph;
    }

    @Override
    public Stream<String[]> getExportDatas() {
        // Only normalClasses are exported, which is the same source the class node task uses.
        return this.callGraph
                .normalClasses()
                .map(clazz -> new String[]{
                        clazz.getClassName(),
                        clazz.getModule()
                });
    }
}
