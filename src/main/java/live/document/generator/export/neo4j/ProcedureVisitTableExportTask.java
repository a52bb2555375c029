/*
 * Emits VISIT relations from each procedure to the tables its table actions touch. Each relation
 * carries the action's position as its weight and the action code as its type.
 */
package live.document.generator.export.neo4j;

import java.util.Arrays;
import java.util.stream.Stream;

import live.document.generator.launcher.model.DBTableModel;
import live.document.generator.utils.IndexBinder;
import live.document.plsqlscanner.DbAction;
import live.document.plsqlscanner.PlSqlExplained;

public class ProcedureVisitTableExportTask extends RelationExportTask {
    private final PlSqlExplained plSqlExplained;

    public ProcedureVisitTableExportTask(PlSqlExplained plSqlExplained) {
        super("VISIT", Arrays.asList("weight:long", "type"), Neo4jIndexNames.Procedure, Neo4jIndexNames.Table);
        this.plSqlExplained = plSqlExplained;
    }

    @Override
    public Stream<Object[]> getExportDatas() {
        // The IndexBinder is made once per procedure, so the index counts all of that procedure's
        // actions, including those the filter drops. A procedure touching the same table twice
        // gives two rows with different weights.
        return plSqlExplained.allProcedure()
                .flatMap(from -> from.getActions().stream()
                        .map(new IndexBinder<DbAction>()::zip)
                        .filter(ib -> DbAction.TableActions.contains(ib.getValue().getAction()))
                        .map(ib -> {
                            DbAction to = ib.getValue();
                            // The end ID is built by DBTableModel.createCode from an empty first
                            // argument and the action's target code.
                            return new String[]{
                                    from.getCode(),
                                    DBTableModel.createCode("", to.getTargetCode()),
                                    String.valueOf(ib.getIndex()),
                                    to.getAction()
                            };
                        })
                );
    }
}
