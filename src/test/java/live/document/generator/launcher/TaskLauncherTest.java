/*
 * Runs TaskLauncher on the sample project and checks the files each task name writes: the Neo4j
 * CSVs with import script and index file, the PostgreSQL CSVs, and single outputs on their own.
 * The project gets a patched PL/SQL package and a business definition file first. Results are read
 * back as RFC 4180 CSV, and rows are joined across files by code or id to check that every
 * reference resolves.
 */
package live.document.generator.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import live.document.generator.plsql.PlSqlExplainedCache;
import live.document.generator.utils.JsonUtil;
import live.document.sample.SampleProject;
import live.document.scanner.asm.VisitConfig;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaskLauncherTest {
    /**
     * Method code in class.method.descriptor form, used to find the place rows.
     */
    static final String PLACE = "live.document.sample.OrderService.place.(I)V";

    @TempDir
    Path root;
    Path out;
    TaskLauncher launcher;

    /**
     * Runs before each test, so every test gets the same project under its own temporary root.
     */
    @BeforeEach
    void layout() throws IOException {
        SampleProject.layout(root);
        // Inserts a PUT_LINE and a RAISE_APPLICATION_ERROR before the END that precedes PROCEDURE
        // place, so into the unit just before place. The message holds a double quote, a backslash
        // and a newline, which exercises CSV and JSON escaping.
        Files.writeString(root.resolve("db/order_pkg.sql"), SampleProject.ORDER_PKG.replace("  END;\n  PROCEDURE place",
                "    DBMS_OUTPUT.PUT_LINE(p_id);\n    RAISE_APPLICATION_ERROR(-20001, 'no \"log\" \\ for\nthis order');\n  END;\n  PROCEDURE place"));
        Files.createDirectories(root.resolve("def"));
        // orders claims ORDERS, tables matching ORDER_* and every ORDER_PKG procedure. The * entry
        // lists CUSTOMERS and two backends, one of them inside ORDER_PKG.
        Files.writeString(root.resolve("def/biz.json"), "{\"businesses\":["
                + "{\"code\":\"orders\",\"name\":\"shop/order\",\"tables\":[\"ORDERS\",\"ORDER_*\"],\"procedures\":[\"ORDER_PKG.*\"]},"
                + "{\"code\":\"*\",\"tables\":[\"CUSTOMERS\"],\"backends\":[\"BATCH_PKG.NIGHTLY\",\"ORDER_PKG.WRITE_LOG\"]}]}");
        out = root.resolve("out");
        RootMethodChecker checker = new RootMethodChecker();
        checker.setRootMethodAnnotations("live.document.annotation.Doc");
        // save and audit are dropped, while place still qualifies through its Doc annotation.
        checker.setRootMethodExcludePatterns(".*\\.(save|audit)");
        // Arguments: project root, output directory, SQL directories relative to the root, a visit
        // config naming execute as the SQL method, and a glob for the business definition files.
        launcher = new TaskLauncher(root.toString(), out.toString(), List.of("db"),
                VisitConfig.builder().sqlExecuteMethodNames(Set.of("execute")).build(),
                List.of(root.resolve("def") + "/*.json"), checker);
    }

    static List<CSVRecord> read(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file)) {
            // The header row is included; records are copied into a mutable list.
            return new ArrayList<>(CSVFormat.RFC4180.parse(reader).getRecords());
        }
    }

    static List<String> column(List<CSVRecord> records, int column) {
        // Skips the header row.
        return records.stream().skip(1).map(r -> r.get(column)).collect(Collectors.toList());
    }

    static Set<String> codes(Path file) throws IOException {
        return new HashSet<>(column(read(file), 0));
    }

    @Test
    void launchesTheNeo4jExport() throws IOException {
        launcher.launch("neo4j-data");

        // The method-to-procedure file names both procedures as targets.
        assertTrue(column(read(out.resolve("method_procedure_call_rela.csv")), 1).containsAll(List.of("ORDER_PKG.PLACE", "ORDER_PKG.WRITE_LOG")));
        // Besides the two code modules, a database module holds the PL/SQL.
        assertEquals(List.of("app", "core", "database"), column(read(out.resolve("module.csv")), 0));
        List<CSVRecord> methods = read(out.resolve("method.csv"));
        CSVRecord place = methods.stream().filter(r -> r.get(0).equals(PLACE)).findFirst().get();
        assertEquals("shop", place.get(7));
        // Multi-valued cells use ';', the delimiter the import script passes as --array-delimiter.
        assertEquals("shop/order;-", place.get(9));
        // The database pseudo method carries shop/order in the same column.
        CSVRecord database = methods.stream().filter(r -> r.get(0).equals("database.database.()V")).findFirst().get();
        assertEquals("shop/order", database.get(9));
        // A single procedure-to-procedure row: PLACE calls WRITE_LOG, with 1 in the last column.
        assertEquals(List.of("ORDER_PKG.PLACE,ORDER_PKG.WRITE_LOG,1"),
                read(out.resolve("procedure_procedure_call_rela.csv")).stream().skip(1).map(r -> String.join(",", r)).collect(Collectors.toList()));

        // The script is parsed from its neo4j-admin call: backslash continuations are joined and
        // tokens split on runs of spaces, so each option is one token.
        String shell = Files.readString(out.resolve("import_shell.sh"));
        // neo4j-admin 5: database import full [options] <database>, where --nodes and --relationships take several files.
        List<String> command = List.of(shell.substring(shell.indexOf("neo4j-admin")).replace("\\\n", "").trim().split(" +"));
        assertEquals(List.of("neo4j-admin", "database", "import", "full", "\"${1:-neo4j}\"", "--array-delimiter=\";\"",
                "--multiline-fields=true"), command.subList(0, 7));
        try (Stream<Path> written = Files.list(out)) {
            // The set of CSV files written must equal the set of files named by the options after
            // the fixed first seven tokens.
            assertEquals(written.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".csv")).collect(Collectors.toSet()),
                    command.stream().skip(7).map(option -> option.replaceAll("--(nodes|relationships)=\\w+=", "")).collect(Collectors.toSet()));
        }
        assertEquals("CREATE INDEX index_clazz_exception IF NOT EXISTS FOR (n:CLASS) ON (n.isRuleException);\n",
                Files.readString(out.resolve("create-index.cypher")));
        // Walks every relationship file named in the script to check that both ends of each row
        // exist as nodes.
        Matcher relation = Pattern.compile("--relationships=\\w+=(\\w+\\.csv)").matcher(shell);
        int relations = 0;
        while (relation.find()) {
            relations++;
            List<CSVRecord> rows = read(out.resolve(relation.group(1)));
            // The header's first two cells carry node labels in parentheses; a cell ending in
            // (METHOD) yields method, which is also that node file's name.
            String from = rows.get(0).get(0).replaceAll(".*\\((\\w+)\\)", "$1").toLowerCase();
            String to = rows.get(0).get(1).replaceAll(".*\\((\\w+)\\)", "$1").toLowerCase();
            assertTrue(codes(out.resolve(from + ".csv")).containsAll(column(rows, 0)), relation.group(1));
            assertTrue(codes(out.resolve(to + ".csv")).containsAll(column(rows, 1)), relation.group(1));
            // The start label must also be imported as a node file under its upper-cased label.
            assertTrue(shell.contains("--nodes=" + from.toUpperCase() + "=" + from + ".csv"));
        }
        // Fifteen relationship files in all.
        assertEquals(15, relations);
    }

    @Test
    void launchesThePostgresqlExport() throws IOException {
        launcher.launch("postgresql-data");

        List<CSVRecord> resources = read(out.resolve("resource.csv"));
        // Maps resource code (column 1) to id (column 0), so visit rows can be checked by code.
        Map<String, String> resourceIds = resources.stream().skip(1).collect(Collectors.toMap(r -> r.get(1), r -> r.get(0)));
        Set<String> dimensionIds = new HashSet<>(column(read(out.resolve("dimension.csv")), 0));
        List<String> visits = read(out.resolve("visit.csv")).stream().skip(1).map(r -> String.join(",", r)).collect(Collectors.toList());
        // Visit rows are joined with commas. The expected ones link place to ORDER_PKG.PLACE and
        // WRITE_LOG to the ORDER_LOG table.
        assertTrue(visits.contains("1," + resourceIds.get(PLACE) + "," + resourceIds.get("ORDER_PKG.PLACE") + ",4"), visits.toString());
        assertTrue(visits.contains("2," + resourceIds.get("ORDER_PKG.WRITE_LOG") + "," + resourceIds.get("ORDER_LOG") + ",0"));
        // Rows with 2 in the type column are taken as procedures; no visit starting from one of
        // them may have -1 as its target.
        List<CSVRecord> procedures = resources.stream().filter(r -> r.get(2).equals("2")).collect(Collectors.toList());
        read(out.resolve("visit.csv")).stream().skip(1).filter(v -> column(procedures, 0).contains(v.get(1)))
                .forEach(v -> assertFalse(v.get(2).equals("-1"), v.toString()));
        List<CSVRecord> annotations = read(out.resolve("annotation_ext.csv"));
        // Id of the res_group row for Businesses, which the type-1 annotation row must point to.
        String businesses = read(out.resolve("res_group.csv")).stream()
                .filter(r -> r.get(1).equals("live.document.sample.Businesses")).findFirst().get().get(0);
        assertEquals(List.of("1," + businesses + ",live.document.annotation.BusinessDefinition"), annotations.stream()
                .filter(r -> r.get(0).equals("1")).map(r -> r.get(0) + "," + r.get(1) + "," + r.get(2)).collect(Collectors.toList()));
        // Every other annotation row refers to an existing resource id.
        assertTrue(resourceIds.values().containsAll(annotations.stream().skip(1).filter(r -> !r.get(0).equals("1"))
                .map(r -> r.get(1)).collect(Collectors.toList())));
        // The message of write_log's RAISE_APPLICATION_ERROR, escaped into JSON.
        assertEquals(List.of(Map.of("error", "no \"log\" \\ for\nthis order")), annotations.stream().filter(r -> r.get(0).equals("3"))
                .map(r -> JsonUtil.readValue(r.get(3), Map.class)).collect(Collectors.toList()));
        // Every type-1 resource names in column 4 an id present in dimension.csv.
        resources.stream().skip(1).filter(r -> r.get(2).equals("1"))
                .forEach(r -> assertTrue(dimensionIds.contains(r.get(4)), r.toString()));
        CSVRecord place = resources.stream().filter(r -> r.get(1).equals(PLACE)).findFirst().get();
        // A PostgreSQL array literal, where the Neo4j export used ';'.
        assertEquals("{shop/order,-}", place.get(7));
        // res_group rows point at dimension ids in column 3 as well.
        assertTrue(dimensionIds.containsAll(column(read(out.resolve("res_group.csv")), 3)));
    }

    @Test
    void launchesOneOutputAlone() {
        // Line counting is switched off, then one task name is run per launch.
        launcher.setCountLines(false);
        launcher.launch("business-models");
        // business-models alone writes no class.csv.
        assertFalse(Files.exists(out.resolve("class.csv")));
        // The cache path is derived from the output directory and the SQL directory; the file
        // appears only once explained-sql runs.
        Path sqlFileCache = PlSqlExplainedCache.createCacheFileName(out.toString(), root.resolve("db").toString());
        assertFalse(Files.exists(sqlFileCache));
        launcher.launch("explained-sql");
        assertTrue(Files.exists(sqlFileCache));
    }
}
