/*
 * Turns the call graph into CALL rows between methods: each method of a normal class has its
 * callee list walked in order, each callee is paired with its position, and only callees that are
 * methods become rows of caller code, callee code and position. Callees of other kinds are dropped
 * after being paired, not before.
 */
package live.document.generator.export.neo4j;

import java.util.Arrays;
import java.util.stream.Stream;

import live.document.generator.graph.model.MethodModel;
import live.document.generator.utils.IndexBinder;
import live.document.scanner.CallGraph;
import live.document.scanner.LogicObject;
import live.document.scanner.MethodObject;

/**
 * Export the call relationships between methods.
 */
public class MethodCallMethodExportTask extends RelationExportTask {

    private CallGraph callGraph;

    /**
     * Writes one CALL edge per method-to-method callee, weighted by position.
     */
    public MethodCallMethodExportTask(CallGraph callGraph) {
        super("CALL", Arrays.asList("weight:long"), Neo4jIndexNames.Method, Neo4jIndexNames.Method);
        this.callGraph = callGraph;
    }

    @Override
    public Stream<String[]> getExportDatas() {
        // The method reference builds one new IndexBinder each time the outer lambda runs, so
        // numbering is per caller; zip runs before the instanceof filter, so non-method callees
        // still pass through the binder.
        return this.callGraph
                .normalClasses()
                .flatMap(c -> c.getMethods().stream())
                .flatMap(method -> method
                        .getCallees()
                        .stream()
                        .map(new IndexBinder<LogicObject>()::zip)
                        .filter(ibLogic -> ibLogic.getValue() instanceof MethodObject)
                        .map(ibMethod -> {
                            MethodObject callee = (MethodObject) ibMethod.getValue();
                            return new String[]{
                                    MethodModel.createCode(method.getClassName(), method.getMethodName(), method.getMethodDesc()),
                                    MethodModel.createCode(callee.getClassName(), callee.getMethodName(), callee.getMethodDesc()),
                                    String.valueOf(ibMethod.getIndex())
                            };
                        }));
    }
}
