/*
 * Exports one TABLE node row per table model, holding its code, name, schema and business.
 */
package live.document.generator.export.neo4j;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Stream;

import live.document.generator.launcher.model.DBTableModel;

public class TableExportTask extends NodeExportTask {
    private Collection<DBTableModel> allTables;

    public TableExportTask(Collection<DBTableModel> allTables) {
        super(Neo4jIndexNames.Table, Arrays.asList(
                "name",
                "schema",
                "business"
        ));

        this.allTables = allTables;
    }

    @Override
    public Stream<Object[]> getExportDatas() {
        // Values follow the parent's property order after the code. A table with no business still
        // gets a node here, while the BELONG_TO export gives it no edge.
        return allTables.stream()
                .map(table -> new String[]{
                        table.getCode(),
                        table.getName(),
                        table.getSchema(),
                        table.getBusiness()
                });
    }
}
