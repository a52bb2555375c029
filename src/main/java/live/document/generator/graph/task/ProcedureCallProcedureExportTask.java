/*
 * Exports one CALL relation row per resolved callee of each scanned procedure, for a graph whose
 * nodes are procedures on both ends. Each procedure's call names are looked up in the scan result,
 * paired with an index by an IndexBinder, and unresolved names are dropped. Each row holds the
 * caller's code, the callee's code and the index as the declared long weight.
 */
package live.document.generator.graph.task;

import java.util.Arrays;
import java.util.stream.Stream;

import live.document.generator.exporter.task.RelationExportTask;
import live.document.generator.graph.model.DBProcedureModel;
import live.document.generator.utils.IndexBinder;
import live.document.plsqlscanner.PlSqlExplained;
import live.document.plsqlscanner.PlSqlObject;

public class ProcedureCallProcedureExportTask extends RelationExportTask {

    /**
     * Scan result that supplies both the procedures to walk and the lookups for their call names.
     */
    protected PlSqlExplained plSqlExplained;

    public ProcedureCallProcedureExportTask(PlSqlExplained plSqlExplained) {
        // Declares one property column, weight typed long, which the third element of each row
        // fills.
        super("CALL", Arrays.asList("weight:long"), "PROCEDURE", "PROCEDURE");
        this.plSqlExplained = plSqlExplained;
    }

    @Override
    public Stream<String[]> getExportDatas() {
        // Builds source and target codes with the same DBProcedureModel.createCode used for
        // procedure nodes, so relation ends can match node codes.
        return plSqlExplained.getAllProcedure()
                .flatMap(from ->
                        getAllProcedureHolderByProcedure(from)
                                .map(ibTo -> new String[]{
                                        DBProcedureModel.createCode(from.getPackageName(), from.getName()),
                                        DBProcedureModel.createCode(ibTo.getValue().getPackageName(), ibTo.getValue().getName()),
                                        String.valueOf(ibTo.getIndex())
                                }));
    }

    /**
     * The method reference below creates its IndexBinder once per call, so one binder is shared by
     * all the calls of a single procedure.
     */
    private Stream<IndexBinder.IndexItem<PlSqlObject>> getAllProcedureHolderByProcedure(PlSqlObject procedure) {
        // Calls whose name find maps to a null value are removed after pairing, so they yield no
        // row.
        return procedure.getFunctionCalls().stream()
                .map(plSqlExplained::find)
                .map(new IndexBinder()::zip)
                .filter(ibCallee -> ibCallee.getValue() != null);
    }

}
