/*
 * Emits a BELONG_TO relation from each table to its business, written to
 * table_business_belong_to_rela.csv without properties.
 */
package live.document.generator.export.neo4j;

import com.happy3w.java.ext.StringUtils;

import java.util.Collection;
import java.util.stream.Stream;

import live.document.generator.launcher.model.DBTableModel;

public class TableBelongToBusinessExportTask extends RelationExportTask {
    private Collection<DBTableModel> allTables;

    public TableBelongToBusinessExportTask(Collection<DBTableModel> allTables) {
        super("BELONG_TO", null, Neo4jIndexNames.Table, Neo4jIndexNames.Business);
        this.allTables = allTables;
    }

    @Override
    public Stream<Object[]> getExportDatas() {
        // Tables lacking business text are skipped, so each row has both a start code and an end
        // code.
        return allTables.stream()
                .filter(table -> StringUtils.hasText(table.getBusiness()))
                .map(table -> new String[]{table.getCode(), table.getBusiness()});
    }
}
