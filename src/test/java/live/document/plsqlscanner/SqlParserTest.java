/*
 * Checks the PL/SQL parsers on inline SQL. StandSqlParser yields one PlSqlObject per unit or
 * statement, with its actions in source order as a letter and an upper-cased target, plus call
 * parameters and raised messages. regular resolves bare procedure calls within their package.
 * FaultTolerantAntlrSqlParser skips units it cannot parse where StandSqlParser stops, and
 * regularByWhiteList drops refused targets.
 */
package live.document.plsqlscanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SqlParserTest {
    /**
     * A package spec and body covering a cursor with a join, a WITH clause, an inline view and a
     * raise with doubled quotes. It also covers UPDATE, MERGE, DELETE, a bare call and a package
     * function call inside an assignment.
     */
    static final String PACKAGE = String.join("\n",
            "CREATE OR REPLACE PACKAGE order_pkg AS",
            "  PROCEDURE place(p_id NUMBER);",
            "END order_pkg;",
            "/",
            "CREATE OR REPLACE PACKAGE BODY order_pkg AS",
            "  PROCEDURE log_it(p_msg VARCHAR2) IS",
            "  BEGIN",
            "    INSERT INTO order_log (msg) VALUES (p_msg);",
            "  END log_it;",
            "  PROCEDURE place(p_id NUMBER) IS",
            "    CURSOR c IS SELECT o.id FROM orders o JOIN customers c2 ON o.cid = c2.id;",
            "    v_total NUMBER;",
            "  BEGIN",
            "    WITH recent AS (SELECT id FROM order_items WHERE id > 0)",
            "    SELECT COUNT(*) INTO v_total FROM recent r, (SELECT x FROM stock) s;",
            "    IF v_total = 0 THEN",
            "      RAISE_APPLICATION_ERROR(-20001, 'No items for ''order''');",
            "    END IF;",
            "    UPDATE orders SET total = v_total WHERE id = p_id;",
            "    MERGE INTO order_stat t USING order_totals s ON (1 = 1) WHEN MATCHED THEN UPDATE SET t.n = s.n;",
            "    DELETE FROM order_tmp WHERE id = p_id;",
            "    log_it('placed ' || p_id);",
            "    v_total := billing_pkg.charge(p_id, v_total);",
            "  EXCEPTION",
            "    WHEN OTHERS THEN RAISE;",
            "  END place;",
            "END order_pkg;",
            "/");

    /**
     * Renders each action as letter:target, e.g. Q:ORDERS.
     */
    private static List<String> actions(PlSqlObject object) {
        return object.getActions().stream().map(a -> a.getAction() + ":" + a.getTargetCode()).collect(Collectors.toList());
    }

    @Test
    void readsEveryActionKindInSourceOrder() {
        PlSqlExplained explained = new StandSqlParser().parse(PACKAGE, null).regular();

        // Only the body's procedures are listed; the spec's declaration of place adds no entry.
        assertEquals(List.of("ORDER_PKG.LOG_IT", "ORDER_PKG.PLACE"),
                explained.allProcedure().map(PlSqlObject::getCode).collect(Collectors.toList()));
        PlSqlObject place = explained.findByName("order_pkg.place");
        // The CTE name recent and the aliases are not tables. MERGE gives U for its target then Q
        // for its source, and the bare log_it call comes out qualified with ORDER_PKG.
        assertEquals(List.of("Q:ORDERS", "Q:CUSTOMERS", "Q:ORDER_ITEMS", "Q:STOCK", "U:ORDERS", "U:ORDER_STAT",
                "Q:ORDER_TOTALS", "D:ORDER_TMP", "C:ORDER_PKG.LOG_IT", "C:BILLING_PKG.CHARGE"), actions(place));
        // Parameters keep their source text, so the concatenation stays a single parameter.
        assertEquals(List.of("p_id", "v_total"), place.getActions().get(9).getParams());
        assertEquals(List.of("'placed ' || p_id"), place.getActions().get(8).getParams());
        assertTrue(place.isRaise());
        // Doubled quotes in the literal come back as single ones.
        assertEquals("No items for 'order'", place.getCallError());
        // Lookup by name accepts the bare procedure name in either case.
        assertEquals(List.of("I:ORDER_LOG"), actions(explained.findByName("LOG_IT")));
        assertFalse(explained.findByName("log_it").isRaise());
        assertEquals(PlSqlObjectTypeEnum.PROCEDURE, place.getType());
        assertEquals("ORDER_PKG", place.getPackageName());
    }

    @Test
    void statementsCallsAndStandaloneUnits() {
        String sql = String.join("\n",
                "CREATE FUNCTION \"Fee\"(p NUMBER) RETURN NUMBER AS",
                "BEGIN",
                "  IF p < 0 THEN RAISE_APPLICATION_ERROR(-20002, 'negative'); END IF;",
                "  IF p > 100 THEN RAISE_APPLICATION_ERROR(-20003, 'too ' || 'big'); END IF;",
                "  RETURN p;",
                "END;",
                "/",
                "select a.x from accounts a where a.id in (select id from blocked);",
                "BEGIN order_pkg.place(1); END;",
                "CALL order_pkg.place(2);");
        PlSqlExplained explained = new StandSqlParser().parse(sql, null);

        PlSqlObject fee = explained.findByCode("FEE");
        assertEquals(PlSqlObjectTypeEnum.FUNCTION, fee.getType());
        // The two raises are joined by a newline; a message that is not a single literal keeps its
        // source text.
        assertEquals("negative\n'too ' || 'big'", fee.getCallError());
        // After the function, the select, the anonymous block and the CALL each become a
        // STATEMENT.
        List<PlSqlObject> statements = explained.getPlSqlObjects().subList(1, 4);
        assertTrue(statements.stream().allMatch(o -> o.getType() == PlSqlObjectTypeEnum.STATEMENT));
        assertEquals(List.of("Q:ACCOUNTS", "Q:BLOCKED"), actions(statements.get(0)));
        assertEquals(List.of("C:ORDER_PKG.PLACE"), actions(statements.get(1)));
        assertEquals(List.of("2"), statements.get(2).getActions().get(0).getParams());
        // A JDBC call escape is read as a call.
        assertEquals(List.of("C:P_SAVE"), actions(new StandSqlParser().parse("{call p_save(?, ?)}", null).getPlSqlObjects().get(0)));
        // Only the select touches tables.
        assertEquals(List.of("ACCOUNTS", "BLOCKED"), explained.getAllTables().collect(Collectors.toList()));
    }

    @Test
    void bareCallResolvesInsideItsPackageAndRegularIsStable() {
        PlSqlExplained explained = new StandSqlParser().parse(PACKAGE
                + "\nCREATE PROCEDURE log_it IS BEGIN NULL; END;\n/\n", null);
        // Inside ORDER_PKG the bare name resolves to the package procedure, even though a
        // standalone LOG_IT exists. Without a package it stays LOG_IT, and a qualified name keeps
        // its own package.
        assertEquals("ORDER_PKG.LOG_IT", explained.regularProcedureCode("ORDER_PKG", "log_it", 1));
        assertEquals("LOG_IT", explained.regularProcedureCode(null, "log_it", 1));
        assertEquals("OTHER_PKG.X", explained.regularProcedureCode("ORDER_PKG", "other_pkg.x", 0));
        // regular returns the same object, and calling it again leaves resolved codes unchanged.
        assertSame(explained, explained.regular());
        explained.regular();
        assertEquals("ORDER_PKG.LOG_IT", explained.findByName("order_pkg.place").getActions().get(8).getTargetCode());
        // An unknown code gives null.
        assertNull(explained.findByCode("NOPE"));
    }

    @Test
    void expressionCallsSchemasLoopLabelsAndQuotedStrings() {
        String sql = String.join("\n",
                "CREATE OR REPLACE PACKAGE BODY shop_owner.pkg_stock AS",
                "  FUNCTION order_total(p NUMBER) RETURN NUMBER IS BEGIN RETURN p; END;",
                "  PROCEDURE reserve(p NUMBER) IS",
                "    v NUMBER := NVL(p, 0);",
                "  BEGIN",
                "    v := order_total(TO_CHAR(p));",
                "    IF calc_discount(v, 1) > 0 THEN shop_owner.pkg_stock.release(p); END IF;",
                "    <<lines>> FOR r IN (SELECT id FROM stock) LOOP NULL; END LOOP lines;",
                "    INSERT INTO stock_note VALUES (q'[customer's (note]', q'#it's#');",
                "  END;",
                "  PROCEDURE release(p NUMBER) IS BEGIN DELETE FROM reservations; END;",
                "END;",
                "/",
                "CREATE FUNCTION calc_discount(a NUMBER, b NUMBER) RETURN NUMBER IS BEGIN RETURN a - b; END;",
                "/");
        PlSqlExplained explained = new StandSqlParser().parse(sql, null).regular();

        // The schema prefix is dropped from package codes, and NVL and TO_CHAR are not recorded.
        // The call in the IF condition and the schema-qualified self call are recorded. The loop
        // label is not a table, and q-quoted strings holding quotes and a parenthesis do not break
        // parsing.
        assertEquals(List.of("C:PKG_STOCK.ORDER_TOTAL", "C:CALC_DISCOUNT", "C:PKG_STOCK.RELEASE", "Q:STOCK", "I:STOCK_NOTE"),
                actions(explained.findByCode("PKG_STOCK.RESERVE")));
        // The schema is dropped in a JDBC call escape too.
        assertEquals(List.of("C:PKG_STOCK.RESERVE"), actions(new StandSqlParser()
                .parse("{call shop_owner.pkg_stock.reserve(?)}", null).getPlSqlObjects().get(0)));
        assertEquals(List.of("U:ORDER_SUMMARY", "Q:ORDER_TOTALS"), actions(new StandSqlParser().parse("MERGE INTO order_summary s "
                + "USING order_totals t ON (s.id = t.id) WHEN MATCHED THEN UPDATE SET s.total = t.total", null).getPlSqlObjects().get(0)));
    }

    @Test
    void badUnitBetweenTwoGoodOnes() {
        String sql = String.join("\n",
                "CREATE PROCEDURE good1 IS BEGIN INSERT INTO t1 VALUES (1); END;",
                "/",
                "CREATE PROCEDURE bad IS BEGIN UPDATE t2 SET x = (1; END;",
                "/",
                "CREATE PROCEDURE good2 IS BEGIN DELETE FROM t3; END;",
                "/",
                "update t4 set y = 1;",
                "delete t5 where (x = 1;",
                "insert into t6 values (1);");

        // The fault-tolerant parser skips the bad procedure and the bad delete and keeps the rest;
        // statements have null codes.
        assertEquals(Arrays.asList("GOOD1", "GOOD2", null, null),
                new FaultTolerantAntlrSqlParser().parse(sql, null).getPlSqlObjects().stream().map(PlSqlObject::getCode).collect(Collectors.toList()));
        assertEquals(List.of("U:T4", "I:T6"), new FaultTolerantAntlrSqlParser().parse(sql, null).getPlSqlObjects().stream()
                .filter(o -> o.getType() == PlSqlObjectTypeEnum.STATEMENT).map(o -> actions(o).get(0)).collect(Collectors.toList()));
        // StandSqlParser stops at the first bad unit, keeping only GOOD1.
        assertEquals(List.of("GOOD1"),
                new StandSqlParser().parse(sql, null).getPlSqlObjects().stream().map(PlSqlObject::getCode).collect(Collectors.toList()));
        // A procedure without IS yields no object.
        assertEquals(List.of(), new StandSqlParser().parse("CREATE PROCEDURE p BEGIN NULL; END;", null).getPlSqlObjects());
    }

    @Test
    void whiteListDropsRefusedTargets() {
        // Tables are kept only if they start with ORDER, procedure calls only if they start with
        // BILLING.
        PlSqlExplained explained = new StandSqlParser().parse(PACKAGE, null)
                .regularByWhiteList(t -> t.startsWith("ORDER"), p -> p.startsWith("BILLING"));
        // CUSTOMERS, STOCK and the LOG_IT call are dropped.
        assertEquals(List.of("Q:ORDERS", "Q:ORDER_ITEMS", "U:ORDERS", "U:ORDER_STAT", "Q:ORDER_TOTALS", "D:ORDER_TMP", "C:BILLING_PKG.CHARGE"),
                actions(explained.findByName("PLACE")));
    }
}
