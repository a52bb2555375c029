/*
 * Exports one TABLE node row per DBTableModel: the code, then name, schema and business, matching
 * the column list given to the superclass. Every table in the collection is exported without
 * filtering, including tables with no business.
 */
package live.document.generator.graph.export;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Stream;

import live.document.generator.exporter.task.NodeExportTask;
import live.document.generator.graph.model.DBTableModel;

public class TableExportTask extends NodeExportTask {

    private Collection<DBTableModel> allTables;

    public TableExportTask(Collection<DBTableModel> allTables) {
        super("TABLE", Arrays.asList("name", "schema", "business"));
        this.allTables = allTables;
    }

    @Override
    public Stream<String[]> getExportDatas() {
        // Values pass through unchanged, so a null getter result becomes a null cell.
        return allTables.stream()
            .map(table -> new String[]{
                table.getCode(),
                table.getName(),
                table.getSchema(),
                table.getBusiness()
            });
    }
}
