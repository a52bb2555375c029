/*
 * Exports one TABLE node row per model in the given collection. Each row is the table code
 * followed by its name, schema and business.
 */
package live.document.generator.graph.task;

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
        return allTables.stream().map(table -> {
            // Business is copied even when empty, unlike the BELONG_TO export, which filters such
            // tables out.
            return new String[]{table.getCode(), table.getName(), table.getSchema(), table.getBusiness()};
        });
    }

}
