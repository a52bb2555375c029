/*
 * Base class for relation exports. From the relation type, its property list and the start and end
 * labels, it derives a CSV file name, a header of :START_ID(from) and :END_ID(to) followed by the
 * properties, and a relation entry in the import script. Subclass rows start with the start and
 * end codes, then give property values in order.
 */
package live.document.generator.export.neo4j;

import java.util.ArrayList;
import java.util.List;

import live.document.generator.export.csv.CsvExportTask;
import lombok.Getter;

@Getter
public abstract class RelationExportTask implements CsvExportTask, ShellExportTask {
    protected final String labelName;
    protected final List<String> properties;
    protected final String fromLabel;
    protected final String toLabel;

    public RelationExportTask(String labelName, List<String> properties, String fromLabel, String toLabel) {
        this.labelName = labelName;
        this.properties = properties;
        this.fromLabel = fromLabel;
        this.toLabel = toLabel;
    }

    @Override
    public String getFileName() {
        // For example, PROCEDURE, TABLE and VISIT give procedure_table_visit_rela.csv. Both labels
        // are part of the name, so the two BELONG_TO tasks still get distinct files.
        return String.format("%s_%s_%s_rela.csv", fromLabel, toLabel, labelName).toLowerCase();
    }

    @Override
    public String[] getHeaders() {
        String start = String.format(":START_ID(%s)", fromLabel);
        String end = String.format(":END_ID(%s)", toLabel);
        // A null property list, as the BELONG_TO tasks pass, is treated like an empty one.
        if (properties == null || properties.isEmpty()) {
            return new String[]{start, end};
        } else {
            List<String> header = new ArrayList<>();
            header.add(start);
            header.add(end);
            header.addAll(properties);
            return header.toArray(new String[0]);
        }
    }

    @Override
    public void postRunShell(ImportShellBuilder builder) {
        builder.appendRelation(labelName, getFileName());
    }
}
