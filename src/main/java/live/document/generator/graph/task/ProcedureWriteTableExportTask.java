/*
 * Supplies the WRITE variant of the procedure-to-table export, treating any delete, insert or
 * update target as written.
 */
package live.document.generator.graph.task;

import java.util.Collection;

import live.document.plsqlscanner.PlSqlExplained;
import live.document.plsqlscanner.PlSqlObject;

public class ProcedureWriteTableExportTask extends ProcedureTableExportTask {

    public ProcedureWriteTableExportTask(PlSqlExplained plSqlExplained) {
        super(plSqlExplained, "WRITE");
    }

    @Override
    public Collection<String>[] getTableNamesFromProcedure(PlSqlObject plSqlObject) {
        // Merging these three lists through the parent's distinct step gives one WRITE row per
        // table, even when a procedure both inserts into and updates it.
        return new Collection[]{
                plSqlObject.getDeleteTables(),
                plSqlObject.getInsertTables(),
                plSqlObject.getUpdateTables()
        };
    }
}
