/*
 * Exports BELONG_TO relations linking each table to its business, with no property columns. Only
 * tables whose business has text produce a row.
 */
package live.document.generator.graph.task;

import com.happy3w.java.ext.StringUtils;

import java.util.Collection;
import java.util.stream.Stream;

import live.document.generator.exporter.task.RelationExportTask;
import live.document.generator.graph.model.DBTableModel;

public class TableBelongToBusinessExportTask extends RelationExportTask {

    private Collection<DBTableModel> allTables;

    public TableBelongToBusinessExportTask(Collection<DBTableModel> allTables) {
        super("BELONG_TO", null, "TABLE", "BUSINESS");
        this.allTables = allTables;
    }

    @Override
    public Stream<String[]> getExportDatas() {
        // Tables with no business text are skipped, since such a row would have no target.
        return allTables.stream().filter(table -> StringUtils.hasText(table.getBusiness())).map(table -> {
            return new String[]{table.getCode(), table.getBusiness()};
        });
    }

}
