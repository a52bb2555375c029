/*
 * Exports BELONG_TO relations linking each table to its business code. A row is produced only when
 * StringUtils.hasText accepts the business, so null, empty or blank business values yield no
 * relation. Each row is the table code followed by the business code.
 */
package live.document.generator.graph.export;

import com.happy3w.java.ext.StringUtils;

import java.util.Collection;
import java.util.stream.Stream;

import live.document.generator.exporter.task.RelationExportTask;
import live.document.generator.graph.model.DBTableModel;

public class TableBelongToBusinessExportTask extends RelationExportTask {

    private Collection<DBTableModel> allTables;

    public TableBelongToBusinessExportTask(
        Collection<DBTableModel> allTables) {
        // The property list is null, so rows carry only the two endpoint codes.
        super("BELONG_TO", null, "TABLE", "BUSINESS");
        this.allTables = allTables;
    }

    @Override
    public Stream<String[]> getExportDatas() {
        return allTables.stream()
            .filter(table -> StringUtils.hasText(table.getBusiness()))
            .map(table ->
                new String[]{
                    table.getCode(),
                    table.getBusiness()
                });
    }
}
