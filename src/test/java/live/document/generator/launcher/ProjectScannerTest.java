/*
 * Checks that ProjectScanner turns compiled sample classes into a CallGraph whose classes,
 * modules, callees, SQL targets and exceptions match the sample, whether the classes are laid out
 * as module directories or packed as jars. It also checks that BusinessAnalyzer and
 * RootMethodChecker read that graph as expected. Each test builds the sample under a fresh
 * temporary root, scans it, then looks classes and methods up by fully qualified name. Callee
 * lists are compared as ordered lists, so the order in which calls are recorded is part of what is
 * checked.
 */
package live.document.generator.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import live.document.generator.launcher.model.BusinessModel;
import live.document.generator.launcher.model.JarFileOrModule;
import live.document.plsqlscanner.FaultTolerantAntlrSqlParser;
import live.document.sample.SampleProject;
import live.document.scanner.CallGraph;
import live.document.scanner.CallProcedureObject;
import live.document.scanner.ClassObject;
import live.document.scanner.ExceptionObject;
import live.document.scanner.LogicObject;
import live.document.scanner.MethodObject;
import live.document.scanner.VisitTableObject;
import live.document.scanner.asm.VisitConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectScannerTest {
    /**
     * Prefix joined to simple class names, since the graph is keyed by fully qualified class name.
     */
    private static final String PKG = "live.document.sample.";

    @TempDir
    Path root;

    /**
     * Relativizes the laid-out root against the working directory, so scanProject receives a
     * relative root. The exclusion path is relative to that root and removes Businesses.class,
     * which is why findClass for Businesses is expected to return null further down. The name list
     * holds execute, matching Jdbc.execute, whose call sites the assertions expect to yield SQL
     * entries such as ORDERS and ORDER_PKG.PLACE.
     */
    private CallGraph scan() {
        // A relative project root, with an exclusion relative to it.
        return new ProjectScanner(new FaultTolerantAntlrSqlParser()).scanProject(Paths.get("").toAbsolutePath()
                .relativize(SampleProject.layout(root)).toString(), List.of("core/target/classes/live/document/sample/Businesses.class"), true, List.of("execute"));
    }

    /**
     * Takes the first overload from findMethod. An absent class makes findClass return null and so
     * throws a NullPointerException here, and a missing method fails on get(0).
     */
    private static MethodObject method(CallGraph graph, String className, String name) {
        return graph.findClass(PKG + className).findMethod(name).get(0);
    }

    /**
     * Keeps the graph's callee order, so comparing against a List also fixes the order in which
     * calls were recorded.
     */
    private static List<String> callees(MethodObject method) {
        return method.getCallees().stream().map(LogicObject::getCode).collect(Collectors.toList());
    }

    @Test
    void scansAModuleRoot() {
        CallGraph graph = scan();

        // Four classes are expected, with Businesses left out by the exclusion; each class's
        // module is the name of the module directory it was found in.
        assertEquals(Set.of(PKG + "BaseService", PKG + "Jdbc", PKG + "OrderException", PKG + "OrderService"),
                graph.getClasses().stream().map(ClassObject::getClassName).collect(Collectors.toSet()));
        assertEquals("core", graph.findClass(PKG + "BaseService").getModule());
        assertEquals("app", graph.findClass(PKG + "OrderService").getModule());
        MethodObject place = method(graph, "OrderService", "place");
        assertEquals("下单", place.getDocument());
        assertEquals(Set.of("shop/order/place", "shop/bill"), place.getChapters());
        // Expected order for place: the inherited BaseService.check, its own validate and save,
        // the lambda, the stored procedure reached through SQL, then the Jdbc.execute call itself.
        // Each method is written as class.name.descriptor.
        assertEquals(List.of(PKG + "BaseService.check.(I)V", PKG + "OrderService.validate.(I)V", PKG + "OrderService.save.(I)V",
                PKG + "OrderService.lambda$place$0.(I)V", "ORDER_PKG.PLACE", PKG + "Jdbc.execute.(Ljava/lang/String;)V"),
                callees(place));
        // Procedure call arguments are kept as written, so a JDBC bind placeholder stays "?".
        assertEquals(List.of("?"), place.calleeStream(CallProcedureObject.class).findFirst().get().getParams());
        assertEquals("OrderService.java", graph.findClass(PKG + "OrderService").getSourceFileName());
        // audit is called from the lambda body, as the lambda's callee list below shows, and its
        // children are expected to be hidden.
        assertFalse(method(graph, "OrderService", "audit").isChildrenVisible());
        assertEquals(List.of(PKG + "OrderService.audit.(I)V"), callees(method(graph, "OrderService", "lambda$place$0")));
    }

    @Test
    void scansAJarList() throws IOException {
        // Only OrderService goes into app.jar and core.jar holds SampleProject.CORE, so calls must
        // resolve across jars; each class's module is its jar's file name.
        JarFileOrModule core = new JarFileOrModule(SampleProject.jar(root.resolve("core.jar"), SampleProject.CORE).toString());
        JarFileOrModule app = new JarFileOrModule(SampleProject.jar(root.resolve("app.jar"), List.of("OrderService")).toString());
        // The SQL method is named here as class plus method, not by bare name as in scan.
        CallGraph graph = new ProjectScanner(new FaultTolerantAntlrSqlParser()).scanProject(List.of(core, app), List.of(PKG + "Jdbc.execute"));

        // Businesses is found because this scan has no exclusion list.
        assertEquals("core.jar", graph.findClass(PKG + "Businesses").getModule());
        assertEquals("app.jar", graph.findClass(PKG + "OrderService").getModule());
        // The tables sit between the inherited check and the execute call, in the order the query
        // names them.
        assertEquals(List.of(PKG + "BaseService.check.(I)V", "ORDERS", "CUSTOMERS", PKG + "Jdbc.execute.(Ljava/lang/String;)V"),
                callees(method(graph, "OrderService", "query")));
    }

    @Test
    void sqlArgumentThrownExceptionsLookupOrderAndBridges() throws IOException {
        // The outer sample class and its nested classes, named ScanCases$Name as in bytecode.
        List<String> classes = Stream.of("", "$Jdbc", "$AuditJdbc", "$Describable", "$Shape", "$Polygon", "$Square", "$Handler",
                "$RefundController").map(name -> "ScanCases" + name).collect(Collectors.toList());
        // A text file under a jar name; the scan is still expected to yield the classes of
        // cases.jar listed after it.
        JarFileOrModule bad = new JarFileOrModule(Files.writeString(root.resolve("bad.jar"), "not a jar").toString());
        JarFileOrModule cases = new JarFileOrModule(SampleProject.jar(root.resolve("cases.jar"), classes).toString());
        // SQL methods are given both by bare name (query, update) and qualified
        // (ScanCases$Jdbc.call).
        CallGraph graph = new ProjectScanner(new FaultTolerantAntlrSqlParser())
                .scanProject(List.of(bad, cases), List.of("query", "update", PKG + "ScanCases$Jdbc.call"));
        // Keeps only non-method callees, that is the SQL targets. A table is shown with its
        // operation, e.g. ORDERS Update, and a procedure by its code alone.
        Function<MethodObject, List<String>> db = method -> method.getCallees().stream().filter(c -> !(c instanceof MethodObject))
                .map(c -> c instanceof VisitTableObject ? c.getCode() + " " + ((VisitTableObject) c).getOperation() : c.getCode())
                .collect(Collectors.toList());

        assertEquals(List.of("ORDERS Update"), db.apply(method(graph, "ScanCases", "pay")));
        assertEquals(List.of("ORDERS Update"), db.apply(method(graph, "ScanCases", "payState")));
        // SQL text that cannot be resolved becomes the unsupported-SQL marker, still tagged with
        // its operation.
        assertEquals(List.of("<UNSUPPORTED_SQL> Query"), db.apply(method(graph, "ScanCases", "payTraced")));
        assertEquals(List.of("NOTIFY_CUSTOMER"), db.apply(method(graph, "ScanCases", "audit")));
        assertEquals(List.of("NOTIFY_CUSTOMER"), db.apply(method(graph, "ScanCases$AuditJdbc", "notifyCustomer")));
        // find is expected to record no thrown exceptions.
        assertEquals(List.of(), method(graph, "ScanCases", "find").getExceptions());
        // describe's call is recorded against ScanCases$Shape.describe with its String-returning
        // descriptor.
        assertEquals(List.of(PKG + "ScanCases$Shape.describe.()Ljava/lang/String;"), callees(method(graph, "ScanCases", "describe")));
        RootMethodChecker checker = new RootMethodChecker();
        checker.setRootMethodAnnotations("live.document.annotation.Doc");
        // Of the controller's methods, only handle passes the annotation-based root check.
        assertEquals(List.of("handle"), graph.findClass(PKG + "ScanCases$RefundController").getMethods().stream()
                .filter(checker::isRootMethod).map(MethodObject::getMethodName).collect(Collectors.toList()));
    }

    @Test
    void collectsBusinessesAndRootMethods() {
        // A null SQL parser is passed; none of the checks below involve SQL targets.
        CallGraph graph = new ProjectScanner(null).scanProject(SampleProject.layout(root).toString(), List.of(), true, List.of());

        List<BusinessModel> businesses = new BusinessAnalyzer().collectBusiness(graph);
        // root and the unknown business "-" come first, then each chapter code followed by its
        // parents, e.g. shop/order/place, shop/order, shop. The expected orders give shop/bill
        // 20001 against 20000 for that chain.
        assertEquals(List.of("root", "-", "shop/order/place", "shop/order", "shop", "shop/bill"),
                businesses.stream().map(BusinessModel::getCode).collect(Collectors.toList()));
        assertEquals(List.of(0, 0, 20000, 20000, 20000, 20001),
                businesses.stream().map(BusinessModel::getOrder).collect(Collectors.toList()));

        RootMethodChecker checker = new RootMethodChecker();
        // save matches by pattern and place by the Doc annotation, while audit is dropped by the
        // exclude pattern; Jdbc.execute matches none of these.
        checker.setRootMethodPatterns(".*Service\\.save");
        checker.setRootMethodAnnotations("live.document.annotation.Doc");
        checker.setRootMethodExcludePatterns(".*\\.audit");
        assertTrue(checker.isRootMethod(method(graph, "OrderService", "save")));
        assertTrue(checker.isRootMethod(method(graph, "OrderService", "place")));
        assertFalse(checker.isRootMethod(method(graph, "OrderService", "audit")));
        assertFalse(checker.isRootMethod(method(graph, "Jdbc", "execute")));
        // Once a scope pattern is set, a method outside OrderService is rejected.
        checker.setRootMethodScopePatterns(".*OrderService\\..*");
        assertFalse(checker.isRootMethod(method(graph, "BaseService", "check")));
    }

    @Test
    void sqlUnsupportedMarkerAndRuleExceptions() {
        CallGraph graph = scan();

        // save's callees start with the inherited check and then the ORDERS table.
        assertEquals(List.of(PKG + "BaseService.check.(I)V", "ORDERS"), callees(method(graph, "OrderService", "save")).subList(0, 2));
        MethodObject audit = method(graph, "OrderService", "audit");
        // audit is flagged as executing SQL and carries the shared UNSUPPORTED_SQL_CALL marker
        // among its callees.
        assertTrue(audit.isExecSql());
        assertTrue(audit.getCallees().contains(VisitTableObject.UNSUPPORTED_SQL_CALL));
        MethodObject check = method(graph, "BaseService", "check");
        // Exceptions are listed in the order check throws them. Only the rule-exception class's
        // entry shows up in getRuleExceptions, together with its message.
        assertEquals(List.of(PKG + "OrderException", "java.lang.IllegalStateException"),
                check.getExceptions().stream().map(ExceptionObject::getExceptionClassName).collect(Collectors.toList()));
        assertEquals(List.of("订单号不能为负"), check.getRuleExceptions().stream().map(ExceptionObject::getMessage).collect(Collectors.toList()));
        assertTrue(graph.findClass(PKG + "OrderException").isRuleException());
        assertFalse(graph.findClass(PKG + "Jdbc").isRuleException());
        // Removed by the exclusion path in scan.
        assertNull(graph.findClass(PKG + "Businesses"));
    }

    @Test
    void moduleOrderDecidesWhichModuleHoldsAClass() {
        // Writes the module directories; the scans below use the modules found by searching the
        // root.
        SampleProject.layout(root);
        List<JarFileOrModule> modules = JarFileOrModule.searchProjectModules(root.toString());
        assertEquals(List.of("app", "core"), modules.stream().map(JarFileOrModule::getCodeRepoUriPath).collect(Collectors.toList()));

        VisitConfig config = VisitConfig.builder().build();
        // Jdbc is expected in whichever module ranks first: core when core is listed first, and
        // app when the only entry is the pattern a.*, which app matches.
        assertEquals("core", new ProjectScanner(null).withModuleOrders(List.of("core", "app"))
                .scanProject(modules, true, config).findClass(PKG + "Jdbc").getModule());
        assertEquals("app", new ProjectScanner(null).withModuleOrders(List.of("a.*"))
                .scanProject(modules, true, config).findClass(PKG + "Jdbc").getModule());
    }
}
