/*
 * Emits a CALL row with a weight from a method to each PL/SQL procedure it calls. Every callee of
 * every method in each normal class is tagged with its position, and only procedure calls are
 * kept. Each procedure is then resolved to a known PL/SQL object, first by a normalised code built
 * with the argument count and then by plain name. Calls that resolve to nothing are dropped.
 */
package live.document.generator.export.neo4j;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Stream;

import live.document.generator.graph.model.MethodModel;
import live.document.generator.utils.IndexBinder;
import live.document.plsqlscanner.PlSqlExplained;
import live.document.plsqlscanner.PlSqlObject;
import live.document.scanner.CallGraph;
import live.document.scanner.CallProcedureObject;
import live.document.scanner.LogicObject;
import live.document.scanner.MethodObject;

/**
 * Export the call relationships between methods and procedures.
 */
public class MethodCallProcedureExportTask extends RelationExportTask {

    private CallGraph callGraph;
    protected PlSqlExplained plSqlExplained;

    public MethodCallProcedureExportTask(CallGraph callGraph, PlSqlExplained plSqlExplained) {
        // The single property, weight, is a long holding the callee's position within the calling
        // method.
        super("CALL", Arrays.asList("weight:long"), Neo4jIndexNames.Method, Neo4jIndexNames.Procedure);
        this.callGraph = callGraph;
        this.plSqlExplained = plSqlExplained;
    }

    @Override
    public Stream<String[]> getExportDatas() {
        return this.callGraph
                .normalClasses()
                .flatMap(c -> c.getMethods().stream())
                .flatMap(method -> method
                        .getCallees()
                        .stream()
                        .map(new IndexBinder<LogicObject>()::zip)
                        .filter(ibLogic -> ibLogic.getValue() instanceof CallProcedureObject)
                        .map(ib -> this.formatCallProcedure(method, (CallProcedureObject) ib.getValue(), ib.getIndex()))
                        .filter(Objects::nonNull)
                );
    }

    private String[] formatCallProcedure(MethodObject method, CallProcedureObject callProcedure, int weight) {
        String procedure = callProcedure.getProcedure();

        // A call with null params counts as zero arguments, so the code lookup still runs.
        int paramCount = callProcedure.getParams() == null ? 0 : callProcedure.getParams().size();
        // The code lookup includes the argument count, which lets procedures with the same name
        // but different argument counts resolve to different objects.
        String regularProcedureCode = this.plSqlExplained.regularProcedureCode(null, procedure, paramCount);
        PlSqlObject sqlObj = this.plSqlExplained.findByCode(regularProcedureCode);
        if (sqlObj == null) {
            // The name lookup is used only when the code lookup finds nothing.
            sqlObj = this.plSqlExplained.findByName(procedure);
        }
        if (sqlObj == null) {
            return null;
        }

        return new String[]{
                MethodModel.createCode(method.getClassName(), method.getMethodName(), method.getMethodDesc()),
                sqlObj.getCode(),
                String.valueOf(weight)
        };
    }
}
