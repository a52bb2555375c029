package live.document.generator.export.csv;

/**
 * A CSV export task with a fixed file name and header line.
 */
public abstract class BaseCsvExportTask implements CsvExportTask {
    private final String fileName;
    private final String[] headers;

    protected BaseCsvExportTask(String fileName, String[] headers) {
        this.fileName = fileName;
        this.headers = headers;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public String[] getHeaders() {
        return headers;
    }
}
