/*
 * Emits a BELONG_TO row from every method of each normal class to that class. The method key is
 * built from the method's own class name, name and descriptor, and the class key is built from the
 * enclosing class's package and simple name.
 */
package live.document.generator.export.neo4j;

import java.util.Collections;
import java.util.stream.Stream;

import live.document.generator.graph.model.ClassModel;
import live.document.generator.graph.model.MethodModel;
import live.document.scanner.CallGraph;

/**
 * Export the belong to relationships between methods and class.
 */
public class MethodBelongClassExportTask extends RelationExportTask {

    private CallGraph callGraph;

    public MethodBelongClassExportTask(CallGraph callGraph) {
        // Start nodes are methods, end nodes are classes, and there are no property columns.
        super("BELONG_TO", Collections.emptyList(), Neo4jIndexNames.Method, Neo4jIndexNames.Clazz);
        this.callGraph = callGraph;
    }

    @Override
    public Stream<String[]> getExportDatas() {
        return this.callGraph
                .normalClasses()
                .flatMap(clazz -> clazz
                        .getMethods()
                        .stream()
                        .map(method ->
                                new String[]{
                                        MethodModel.createCode(method.getClassName(), method.getMethodName(), method.getMethodDesc()),
                                        ClassModel.createCode(clazz.getPackageName(), clazz.getSimpleName())
                                }
                        ));
    }
}
