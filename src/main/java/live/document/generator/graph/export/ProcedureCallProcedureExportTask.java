/*
 * Exports CALL relations between PL/SQL procedures, one row per call. getExportDatas walks every
 * procedure in the shared PlSqlExplained. For each one, the private helper pairs its actions with
 * IndexBinder indexes and keeps the actions marked "C". It then resolves each target code back to
 * a procedure object. Each row holds the caller code, the callee code and the action's index as
 * the weight. Calls whose target findByCode cannot resolve are dropped, so only callees known to
 * PlSqlExplained appear.
 */
package live.document.generator.graph.export;

import java.util.Arrays;
import java.util.stream.Stream;

import live.document.generator.exporter.task.RelationExportTask;
import live.document.generator.utils.IndexBinder;
import live.document.plsqlscanner.DbAction;
import live.document.plsqlscanner.PlSqlExplained;
import live.document.plsqlscanner.PlSqlObject;

public class ProcedureCallProcedureExportTask extends RelationExportTask {

    protected PlSqlExplained plSqlExplained;

    public ProcedureCallProcedureExportTask(PlSqlExplained plSqlExplained) {
        // The weight column declared here is filled by the third value of each row, after the two
        // procedure codes.
        super("CALL", Arrays.asList("weight:long"), "PROCEDURE", "PROCEDURE");
        this.plSqlExplained = plSqlExplained;
    }

    @Override
    public Stream<String[]> getExportDatas() {
        // A procedure with no resolvable calls adds no rows, because flatMap merges an empty
        // stream.
        return plSqlExplained.getAllProcedure()
            .flatMap((from) -> this.getAllProcedureHolderByProcedure(from)
                .map(ibTo -> new String[]{
                    from.getCode(),
                    ibTo.getValue().getCode(),
                    String.valueOf(ibTo.getIndex())
                })
            );

    }

    private Stream<IndexBinder.IndexItem<PlSqlObject>> getAllProcedureHolderByProcedure(PlSqlObject procedure) {
        // The bound method reference builds a single IndexBinder per procedure, shared by all of
        // that procedure's actions, so any numbering it keeps starts afresh for each caller.
        return procedure.getActions().stream()
            .map(new IndexBinder()::zip)
            // "C" marks a call to another procedure
            .filter(ib -> ib.getValue().getAction().equals("C"))
            .map(ib -> new IndexBinder.IndexItem<PlSqlObject>(
                    ib.getIndex(), plSqlExplained.findByCode(ib.getValue().getTargetCode())
                )
            )
            .filter(ibCallee -> ibCallee.getValue() != null);
    }
}
