/*
 * Writes one UTF-8 CSV file from headers and a stream of rows, turning collection cells into array
 * literals on the way.
 */
package live.document.generator.export.csv;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class CsvFileExporter {
    /**
     * Writes the header line and one line per row, RFC 4180 quoted. A null cell is empty and a
     * collection becomes a PostgreSQL array literal such as {a,b}.
     */
    public static void export(Path path, String[] headers, Stream<? extends Object[]> rows) {
        try {
            // A bare file name has no parent folder to create.
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            // Closing the printer before the writer flushes the file, and any IOException surfaces
            // as UncheckedIOException naming the path.
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8);
                 CSVPrinter printer = new CSVPrinter(writer, CSVFormat.RFC4180)) {
                printer.printRecord((Object[]) headers);
                Iterator<? extends Object[]> it = rows.iterator();
                while (it.hasNext()) {
                    // Each cell passes through cell(), so a row [1, List.of("a b", "c")] prints as
                    // 1,"{""a b"",c}".
                    printer.printRecord(Arrays.stream(it.next()).map(CsvFileExporter::cell).toArray());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write " + path, e);
        }
    }

    private static Object cell(Object value) {
        if (!(value instanceof Collection)) {
            return value;
        }
        // An item holding a comma, brace, quote, backslash or whitespace, or an empty item, is
        // quoted with its backslashes and quotes escaped: x\y gives "x\\y".
        return ((Collection<?>) value).stream()
                .map(String::valueOf)
                .map(item -> item.matches(".*[,{}\"\\\\\\s].*|") ? "\"" + item.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : item)
                .collect(Collectors.joining(",", "{", "}"));
    }
}
