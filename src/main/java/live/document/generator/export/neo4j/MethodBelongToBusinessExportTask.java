/*
 * Emits BELONG_TO rows from methods to businesses: every method of the call graph's normal classes
 * that has chapters yields one row of its method code and the top-level business code of the first
 * chapter its set yields. Which chapter counts as first depends on the chapter set's iteration
 * order, so a method with several chapters still gets only one edge.
 */
package live.document.generator.export.neo4j;

import java.util.Set;
import java.util.stream.Stream;

import live.document.generator.launcher.model.BusinessModel;
import live.document.generator.graph.model.MethodModel;
import live.document.scanner.CallGraph;

public class MethodBelongToBusinessExportTask extends RelationExportTask {
    private CallGraph callGraph;

    /**
     * Links a method to the top-level business of one of its chapters.
     */
    public MethodBelongToBusinessExportTask(CallGraph callGraph) {
        // The rows carry only the two codes, so no relation properties are declared here.
        super("BELONG_TO", null, Neo4jIndexNames.Method, Neo4jIndexNames.Business);

        this.callGraph = callGraph;
    }

    @Override
    public Stream<String[]> getExportDatas() {
        // Methods with null or empty chapters get no edge.
        return this.callGraph
                .normalClasses()
                .flatMap(c -> c.getMethods().stream())
                .filter(method -> {
                    // The map step calls iterator().next() on this same set, so this check also
                    // keeps that call from failing on an empty set.
                    Set<String> chapters = method.getChapters();
                    return chapters != null && !chapters.isEmpty();
                })
                .map(method -> new String[]{
                        MethodModel.createCode(method.getClassName(), method.getMethodName(), method.getMethodDesc()),
                        BusinessModel.getTopCode(method.getChapters().iterator().next())
                });
    }
}
