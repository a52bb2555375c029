/*
 * Tests launcher rules on a small hand-built graph: classes p.A and p.C in module m1 and p.B in
 * m2, plus three procedures parsed from SQL. In that SQL, p1 updates t2 and calls p2, p2 calls p1,
 * and px deletes from order_tmp. Each test adds its own callees to these fields. It relies on
 * JUnit creating a fresh instance, and so a fresh graph, for every test method.
 */
package live.document.generator.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import live.document.generator.db.BusinessDatabaseDefinition;
import live.document.generator.db.BusinessDefinition;
import live.document.generator.export.neo4j.ModuleDependsModuleExportTask;
import live.document.generator.launcher.model.DBProcedureModel;
import live.document.generator.launcher.model.DBTableModel;
import live.document.generator.launcher.model.ModuleModel;
import live.document.generator.launcher.tasks.AllProcedureCollector;
import live.document.generator.launcher.tasks.AllTableCollector;
import live.document.generator.launcher.tasks.refbiz.RefBizInfo;
import live.document.generator.launcher.tasks.refbiz.RefBusinessGenerator;
import live.document.plsqlscanner.PlSqlExplained;
import live.document.plsqlscanner.StandSqlParser;
import live.document.scanner.CallGraph;
import live.document.scanner.CallProcedureObject;
import live.document.scanner.DbTableOperationEnum;
import live.document.scanner.MethodObject;
import live.document.scanner.VisitTableObject;
import org.junit.jupiter.api.Test;

class LauncherRulesTest {
    private final CallGraph graph = new CallGraph();
    private final MethodObject a = graph.newClass("p.A", null, "m1").newMethod("a", "()V", null);
    private final MethodObject a2 = graph.findClass("p.A").newMethod("a2", "()V", null);
    private final MethodObject b = graph.newClass("p.B", null, "m2").newMethod("b", "()V", null);
    private final MethodObject c = graph.newClass("p.C", null, "m1").newMethod("c", "()V", null);
    private final PlSqlExplained explained = new StandSqlParser().parse(String.join("\n",
            "CREATE PROCEDURE p1 IS BEGIN UPDATE t2 SET x = 1; p2; END;", "/",
            "CREATE PROCEDURE p2 IS BEGIN p1; END;", "/",
            "CREATE PROCEDURE px IS BEGIN DELETE FROM order_tmp; END;", "/"), null).regular();

    @Test
    void moduleDependencyCountsCallsIntoOtherModules() {
        a.addCallee(b);
        a.addCallee(b);
        a.addCallee(a2);
        a.addCallee(c);
        c.addCallee(b);
        b.addCallee(c);
        List<ModuleModel> modules = List.of(new ModuleModel("m1", "m1"), new ModuleModel("m2", "m2"));

        // Calls from m1 into m2 count 3: a→b twice plus c→b, so a repeated addCallee counts again.
        // a→a2 and a→c stay inside m1 and add nothing, and b→c gives m2,m1,1. Rows are joined and
        // sorted so export order does not matter.
        assertEquals(List.of("m1,m2,3", "m2,m1,1"), new ModuleDependsModuleExportTask(modules, graph).getExportDatas()
                .map(row -> Arrays.stream(row).map(String::valueOf).collect(Collectors.joining(","))).sorted()
                .collect(Collectors.toList()));
    }

    @Test
    void refBusinessTotalsFollowCallsAndCycles() {
        a.addCallee(b);
        b.addCallee(a);
        b.addCallee(new VisitTableObject("T1", DbTableOperationEnum.Query));
        c.addCallee(new CallProcedureObject("p2", null));
        c.addCallee(new VisitTableObject("T3", DbTableOperationEnum.Insert));
        DBTableModel t1 = new DBTableModel("T1", "");
        DBTableModel t2 = new DBTableModel("T2", "");
        DBTableModel t3 = new DBTableModel("T3", "");
        t1.setBusiness("B1");
        t2.setBusiness("B2");
        t3.setBusiness("B3");

        // a and b call each other, so the totals must stop at the cycle: a touches no table yet
        // totals B1 through b. c calls p2, which reaches p1 and its update of T2, so c totals B2
        // and B3. The procedure is looked up as P2 though written p2.
        Map<String, RefBizInfo> refBiz = new RefBusinessGenerator().generateRefBizMap(graph, explained,
                Map.of("T1", t1, "T2", t2, "T3", t3));

        assertEquals(Set.of("B1"), refBiz.get(a.getCode()).getTotalRefBizs());
        assertEquals(Set.of(), refBiz.get(a.getCode()).getSelfRefBizs());
        assertEquals(Set.of("B1"), refBiz.get(b.getCode()).getSelfRefBizs());
        assertEquals(Set.of("B2", "B3"), refBiz.get(c.getCode()).getTotalRefBizs());
        assertEquals(Set.of("B2"), refBiz.get("P2").getTotalRefBizs());
        assertEquals(Set.of(), refBiz.get("P2").getSelfRefBizs());
    }

    @Test
    void businessOfTablesAndProceduresFromNamesPatternsAndFallback() {
        a.addCallee(new VisitTableObject("ORDERS", DbTableOperationEnum.Query));
        a.addCallee(new VisitTableObject("CUSTOMERS", DbTableOperationEnum.Query));
        // ORDER_* matches ORDER_TMP, P*X matches PX with the star matching nothing, and other
        // entries match exact names.
        BusinessDefinition orders = BusinessDefinition.builder().code("orders").name("Orders")
                .tables(List.of("ORDERS", "ORDER_*", "ARCHIVE")).procedures(List.of("P1", "P*X", "BATCH.JOB")).build();
        BusinessDatabaseDefinition bdd = BusinessDatabaseDefinition.from(List.of(orders));

        Map<String, String> tables = new TreeMap<>(AllTableCollector.collectAllTables(graph, explained, bdd).values().stream()
                .collect(Collectors.toMap(DBTableModel::getCode, DBTableModel::getBusiness)));
        // Tables no business claims get "-", such as CUSTOMERS from method a and T2 from p1.
        // ARCHIVE appears only because the definition lists it.
        assertEquals(Map.of("ORDERS", "Orders", "ORDER_TMP", "Orders", "ARCHIVE", "Orders", "CUSTOMERS", "-", "T2", "-"), tables);

        Map<String, DBProcedureModel> procedures = AllProcedureCollector.collectAllProcedures(explained, bdd);
        // P2 fits no pattern and falls back to "-". BATCH.JOB comes only from the definition and
        // keeps that string as both code and name.
        assertEquals(Map.of("P1", "Orders", "P2", "-", "PX", "Orders", "BATCH.JOB", "Orders"), procedures.values().stream()
                .collect(Collectors.toMap(DBProcedureModel::getCode, DBProcedureModel::getBusiness)));
        assertEquals("BATCH.JOB", procedures.get("BATCH.JOB").getName());
    }
}
