/*
 * Supplies the READ variant of the procedure-to-table export, using only the tables a procedure
 * queries.
 */
package live.document.generator.graph.task;

import java.util.Collection;

import live.document.plsqlscanner.PlSqlExplained;
import live.document.plsqlscanner.PlSqlObject;

public class ProcedureReadTableExportTask extends ProcedureTableExportTask {

    public ProcedureReadTableExportTask(PlSqlExplained plSqlExplained) {
        super(plSqlExplained, "READ");
    }

    @Override
    public Collection<String>[] getTableNamesFromProcedure(PlSqlObject plSqlObject) {
        // Wraps the single query-table list in an array so the parent's dedupe step can treat it
        // like the multi-list write case.
        return new Collection[]{
                plSqlObject.getQueryTables()
        };
    }
}
