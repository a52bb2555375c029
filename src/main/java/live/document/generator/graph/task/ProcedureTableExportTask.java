/*
 * Base for exporting procedure-to-table relations under a label chosen by the subclass. For every
 * scanned procedure it asks the subclass for one or more table-name lists, merges them, removes
 * repeated names and emits one two-column row per table: procedure code, then table code. Rows
 * carry no property columns.
 */
package live.document.generator.graph.task;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Stream;

import live.document.generator.exporter.task.RelationExportTask;
import live.document.generator.graph.model.DBProcedureModel;
import live.document.generator.graph.model.DBTableModel;
import live.document.plsqlscanner.PlSqlExplained;
import live.document.plsqlscanner.PlSqlObject;

public abstract class ProcedureTableExportTask extends RelationExportTask {

    protected PlSqlExplained plSqlExplained;

    public ProcedureTableExportTask(PlSqlExplained plSqlExplained, String relationLabel) {
        // Passes null properties, so rows have only the two endpoint codes.
        super(relationLabel, null, "PROCEDURE", "TABLE");
        this.plSqlExplained = plSqlExplained;
    }

    /**
     * Subclasses pick which table lists count as the relation, for example query tables for READ.
     */
    public abstract Collection<String>[] getTableNamesFromProcedure(PlSqlObject plSqlObject);

    @Override
    public Stream<String[]> getExportDatas() {
        return plSqlExplained.getAllProcedure()
                .flatMap(from ->
                        getAllTableByNames(getTableNamesFromProcedure(from))
                                .map(to -> new String[]{
                                        DBProcedureModel.createCode(from.getPackageName(), from.getName()),
                                        DBTableModel.createCode("", to)
                                }));
    }

    /**
     * Flattens all lists and applies distinct, so a table listed more than once yields one row;
     * e.g. delete {A} and insert {A, B} give A and B.
     */
    protected Stream<String> getAllTableByNames(Collection<String>... nameLists) {
        return Arrays.asList(nameLists).stream()
                .flatMap(Collection::stream)
                .distinct();
    }
}
