/*
 * Emits VISIT rows from methods to database tables: every method of the call graph's normal
 * classes has its callees paired with their positions by an IndexBinder, and callees that are
 * table visits become rows of method code, table code, position and operation value. Other callees
 * are skipped only after passing through the binder.
 */
package live.document.generator.export.neo4j;

import java.util.Arrays;
import java.util.stream.Stream;

import live.document.generator.launcher.model.DBTableModel;
import live.document.generator.graph.model.MethodModel;
import live.document.generator.utils.IndexBinder;
import live.document.scanner.CallGraph;
import live.document.scanner.LogicObject;
import live.document.scanner.VisitTableObject;

/**
 * Export the visit relationships between methods and tables.
 */
public class MethodVisitTableExportTask extends RelationExportTask {

    private CallGraph callGraph;

    /**
     * Writes one VISIT edge per table access, carrying the callee position and the operation type.
     */
    public MethodVisitTableExportTask(CallGraph callGraph) {
        super("VISIT", Arrays.asList("weight:long", "type"), Neo4jIndexNames.Method, Neo4jIndexNames.Table);
        this.callGraph = callGraph;
    }

    @Override
    public Stream<String[]> getExportDatas() {
        // A fresh binder per caller method keeps the weights local to that method's callee list.
        return this.callGraph
                .normalClasses()
                .flatMap(c -> c.getMethods().stream())
                .flatMap(method -> method
                        .getCallees()
                        .stream()
                        .map(new IndexBinder<LogicObject>()::zip)
                        .filter(ibLogic -> ibLogic.getValue() instanceof VisitTableObject)
                        .map(ibMethod -> {
                            VisitTableObject visitTable = (VisitTableObject) ibMethod.getValue();
                            // The first argument to DBTableModel.createCode is empty, so the table
                            // code rests on the table name alone; the last two columns follow the
                            // declared order, weight:long then type.
                            return new String[]{
                                    MethodModel.createCode(method.getClassName(), method.getMethodName(), method.getMethodDesc()),
                                    DBTableModel.createCode("", visitTable.getTableName()),
                                    String.valueOf(ibMethod.getIndex()),
                                    visitTable.getOperation().getValue()
                            };
                        }));
    }
}
