/*
 * Checks the PL/SQL side of the generator. PlSqlExplainedFactory parses SQL files under project
 * directories and keeps per-file results in a cache directory, and DatabaseInfoLoader widens table
 * whitelists from several sources. The wrapper parsers filter actions by whitelist, extract a JDBC
 * call from free text, or cache statements by their text. A counting parser wraps the
 * fault-tolerant parser, so each test can see whether a result came from a cache.
 */
package live.document.generator.plsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import live.document.generator.db.BusinessDatabaseDefinition;
import live.document.generator.db.BusinessDefinition;
import live.document.generator.db.DatabaseInfo;
import live.document.generator.launcher.tasks.DatabaseInfoLoader;
import live.document.generator.utils.JsonUtil;
import live.document.plsqlscanner.DbAction;
import live.document.plsqlscanner.FaultTolerantAntlrSqlParser;
import live.document.plsqlscanner.PlSqlExplained;
import live.document.plsqlscanner.PlSqlObject;
import live.document.plsqlscanner.SqlParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlSqlExplainedFactoryTest {
    @TempDir
    Path root;

    /**
     * JUnit builds a new instance per test, so the count starts at zero in each test.
     */
    private final AtomicInteger parses = new AtomicInteger();
    /**
     * Delegates to a new FaultTolerantAntlrSqlParser on each call.
     */
    private final SqlParser countingParser = (sql, options) -> {
        parses.incrementAndGet();
        return new FaultTolerantAntlrSqlParser().parse(sql, options);
    };

    /**
     * Each build makes a new factory over the same cache directory, so a repeated build can only
     * skip parsing by reading that cache.
     */
    private PlSqlExplained build() {
        return PlSqlExplainedFactory.builder().coreSqlParser(countingParser)
                .cacheDir(root.resolve("cache").toString())
                .projectRoot(root.toString())
                .build().buildByDirs(List.of("db"));
    }

    @Test
    void buildsByDirsThroughTheFileCache() throws IOException {
        Files.createDirectories(root.resolve("db/pkg"));
        // A package body followed by a bare select after the slash.
        Files.writeString(root.resolve("db/pkg/order.sql"), String.join("\n",
                "CREATE OR REPLACE PACKAGE BODY order_pkg AS",
                "  PROCEDURE log_it IS BEGIN INSERT INTO order_log VALUES (1); END;",
                "  PROCEDURE place IS BEGIN log_it; IF fee(1) > 0 THEN RAISE_APPLICATION_ERROR(-20001, 'bad'); END IF; END;",
                "END;",
                "/",
                "select * from stray;"));
        Files.writeString(root.resolve("db/fee.sql"), "CREATE FUNCTION fee(p NUMBER) RETURN NUMBER IS BEGIN RETURN p; END;\n/\n");

        PlSqlExplained explained = build();
        // Exactly three codes; the trailing select adds none.
        assertEquals(Set.of("ORDER_PKG.LOG_IT", "ORDER_PKG.PLACE", "FEE"),
                explained.getPlSqlObjects().stream().map(PlSqlObject::getCode).collect(Collectors.toSet()));
        PlSqlObject place = explained.findByCode("ORDER_PKG.PLACE");
        // The bare log_it call resolves within its package and fee is recorded from the IF
        // condition. The INSERT belongs to LOG_IT, not to place.
        assertEquals(List.of("ORDER_PKG.LOG_IT", "FEE"), place.getActions().stream().map(DbAction::getTargetCode).collect(Collectors.toList()));
        assertEquals("db", place.getModule());
        // The module is the scanned directory, and the file name is relative to it.
        assertEquals("pkg/order.sql", place.getFileName());
        assertTrue(place.isRaise());
        // One parse per file.
        assertEquals(2, parses.get());

        PlSqlExplained cached = build();
        // The second build parses nothing and gives an object that serializes to the same JSON,
        // call error included.
        assertEquals(2, parses.get());
        PlSqlObject cachedPlace = cached.findByCode("ORDER_PKG.PLACE");
        assertEquals("bad", cachedPlace.getCallError());
        assertEquals(JsonUtil.toJson(place), JsonUtil.toJson(cachedPlace));

        // Changing one file reparses only that file, so the count goes from 2 to 3.
        Files.writeString(root.resolve("db/fee.sql"), "CREATE FUNCTION fee2 RETURN NUMBER IS BEGIN RETURN 2; END;\n/\n");
        assertTrue(build().findByName("fee2") != null);
        assertEquals(3, parses.get());
    }

    @Test
    void databaseInfoWidensConfiguredWhiteLists() throws IOException {
        PlSqlExplained explained = new FaultTolerantAntlrSqlParser().parse(
                "CREATE PROCEDURE p IS BEGIN DELETE FROM t1; END;\n/\n", null);
        BusinessDefinition sales = BusinessDefinition.builder().code("sales").tables(List.of("T2")).procedures(List.of("Q")).build();
        BusinessDatabaseDefinition bdd = BusinessDatabaseDefinition.from(List.of(sales));
        Path info = root.resolve("info.json");
        // The file lists T0 and an empty procedure whitelist.
        Files.writeString(info, "{\"tablesWhiteList\":[\"T0\"],\"proceduresWhiteList\":[]}");

        DatabaseInfo databaseInfo = DatabaseInfoLoader.loadDatabaseInfo(info.toString(), explained, bdd);
        // The result joins T0 from the file, T1 from the parsed DELETE (upper-cased) and T2 from
        // the sales business.
        assertEquals(Set.of("T0", "T1", "T2"), databaseInfo.getTablesWhiteList());
        // The procedure whitelist stays empty, although the SQL defines P and sales lists Q.
        assertEquals(Set.of(), databaseInfo.getProceduresWhiteList());
        // Without an info file the table whitelist is null, not an empty set.
        assertEquals(null, DatabaseInfoLoader.loadDatabaseInfo(null, explained, bdd).getTablesWhiteList());
    }

    @Test
    void wrappingParsers() {
        SqlParser core = new FaultTolerantAntlrSqlParser();
        String sql = "BEGIN audit_pkg.log(1); UPDATE orders SET x = 1; UPDATE stock SET y = 1; DELETE FROM tmp_1; END;";
        // ORDERS and tables matching TMP_* pass. STOCK and the audit_pkg.log call, outside
        // OTHER_PKG.*, are dropped, and source order is kept.
        PlSqlExplained filtered = WhiteListDbSqlParser.newParser(core, Set.of("ORDERS", "TMP_*"), Set.of("OTHER_PKG.*"))
                .parse(sql, null);
        assertEquals(List.of("U:ORDERS", "D:TMP_1"), filtered.getPlSqlObjects().get(0).getActions().stream()
                .map(a -> a.getAction() + ":" + a.getTargetCode()).collect(Collectors.toList()));
        // With null tables and an empty procedure set all four actions survive, so neither acts as
        // a filter.
        assertEquals(4, WhiteListDbSqlParser.newParser(core, null, Set.of()).parse(sql, null).getPlSqlObjects().get(0).getActions().size());
        // Bare log_event is qualified with its package before the PKG_ORDER.* check, so it
        // survives.
        assertEquals("PKG_ORDER.LOG_EVENT", WhiteListDbSqlParser.newParser(core, null, Set.of("PKG_ORDER.*")).parse("CREATE PACKAGE BODY pkg_order AS "
                + "PROCEDURE log_event IS BEGIN NULL; END; PROCEDURE place IS BEGIN log_event('x'); END; END;", null)
                .findByCode("PKG_ORDER.PLACE").getActions().get(0).getTargetCode());

        // The block comment, line comment and leading text are skipped to reach the {CALL ...}
        // escape; arguments keep their source text.
        DbAction call = new ExtractSqlByRuleParser(core).parse("/* saves */ -- x\n some text {CALL save_pkg.save(?, 'a')}", null)
                .getPlSqlObjects().get(0).getActions().get(0);
        assertEquals("SAVE_PKG.SAVE", call.getTargetCode());
        assertEquals(List.of("?", "'a'"), call.getParams());

        // The statement is parsed once, saved, and reloaded from the same root and name. The
        // reloaded parser answers the same text without calling the core parser, so the count
        // stays at 1.
        CachedSqlStatementParser statementParser = CachedSqlStatementParser.parserFromProjectRoot(countingParser,
                root.toString(), "project");
        statementParser.parse("select * from orders", null);
        statementParser.save();
        CachedSqlStatementParser reloaded = CachedSqlStatementParser.parserFromProjectRoot(countingParser,
                root.toString(), "project");
        assertEquals("ORDERS", reloaded.parse("select * from orders", null).getPlSqlObjects().get(0).getActions().get(0).getTargetCode());
        assertEquals(1, parses.get());
    }
}
