/*
 * Exports VISIT relations from each procedure to the tables its actions touch. For every procedure
 * in PlSqlExplained, its actions are paired with IndexBinder indexes. Only actions whose code is
 * in DbAction.TableActions are kept. Each kept action becomes a row of procedure code, table code,
 * index as weight and the action code as type. Unlike the CALL export, the target is not looked
 * up, so every table an action names is exported.
 */
package live.document.generator.graph.export;

import java.util.Arrays;
import java.util.stream.Stream;

import live.document.generator.exporter.task.RelationExportTask;
import live.document.generator.graph.model.DBTableModel;
import live.document.generator.utils.IndexBinder;
import live.document.plsqlscanner.DbAction;
import live.document.plsqlscanner.PlSqlExplained;

public class ProcedureVisitTableExportTask extends RelationExportTask {

    private final PlSqlExplained plSqlExplained;

    public ProcedureVisitTableExportTask(
        PlSqlExplained plSqlExplained
    ) {
        // The two columns fill the third and fourth row values: the index as weight, then the
        // action code as type.
        super("VISIT", Arrays.asList("weight:long", "type"), "PROCEDURE", "TABLE");
        this.plSqlExplained = plSqlExplained;
    }

    @Override
    public Stream<String[]> getExportDatas() {
        return plSqlExplained.getAllProcedure()
            .flatMap(from -> {
                // One IndexBinder is created per procedure, so its indexing is independent for
                // each procedure.
                return from.getActions().stream()
                    .map(new IndexBinder()::zip)
                    .filter(ib -> DbAction.TableActions.contains(ib.getValue().getAction()))
                    .map(ib -> {
                        DbAction to = ib.getValue();
                        return new String[]{
                            from.getCode(),
                            DBTableModel.createCode("", to.getTargetCode()),
                            String.valueOf(ib.getIndex()),
                            to.getAction()
                        };
                    });
            });
    }
}
