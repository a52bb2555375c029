package live.document.generator.export.csv;

import java.util.stream.Stream;

/**
 * One CSV file to write: its name, its header line and its rows.
 */
public interface CsvExportTask {
    String getFileName();

    String[] getHeaders();

    /**
     * The rows, each a String[] or an Object[].
     */
    Stream<? extends Object[]> getExportDatas();
}
