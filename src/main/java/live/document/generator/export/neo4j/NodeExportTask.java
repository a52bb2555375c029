/*
 * Base class for node exports. It turns a label and a property list into a lowercase CSV file
 * name, a header whose first column is code:ID(label), and a node entry in the import script.
 * Subclasses supply rows with the code first, followed by values in property order.
 */
package live.document.generator.export.neo4j;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import live.document.generator.export.csv.CsvExportTask;
import lombok.Getter;

@Getter
public abstract class NodeExportTask implements CsvExportTask, ShellExportTask {
    protected final String labelName;
    protected final List<String> properties;

    public NodeExportTask(String labelName, List<String> properties) {
        this.labelName = labelName;
        this.properties = properties;
    }

    @Override
    public String getFileName() {
        // For example, label PROCEDURE gives procedure.csv.
        return String.format("%s.csv", labelName).toLowerCase();
    }

    @Override
    public String[] getHeaders() {
        String code = String.format("code:ID(%s)", labelName);
        if (properties == null || properties.isEmpty()) {
            return new String[]{code};
        } else {
            List<String> header = new ArrayList<>();
            header.add(code);
            header.addAll(properties);
            return header.toArray(new String[0]);
        }
    }

    @Override
    public void postRunShell(ImportShellBuilder builder) {
        builder.appendNode(labelName, getFileName());
    }

    /**
     * Joins values with ';', which is the default array delimiter of the Neo4j import for string[]
     * columns. Null or empty input gives an empty string.
     */
    protected String formatNeo4jArray(Collection<String> arrayStr) {
        if (arrayStr == null || arrayStr.isEmpty()) {
            return "";
        } else {
            return String.join(";", arrayStr);
        }
    }
}
