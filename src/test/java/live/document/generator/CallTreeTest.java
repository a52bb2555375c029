/*
 * Tests how call trees are built and rendered, using a sample project laid out afresh in a
 * temporary directory before each test. The project's ORDER_PKG package source is parsed with one
 * extra procedure call inserted. The same graph and parsed SQL feed plain and styled mind maps,
 * markdown and SVG. The expected strings pin the numbering scheme: 1, 1.1 and so on for methods,
 * Link(x) for a method already expanded elsewhere, and [WRITE]/[READ]/[CALL] lines for SQL. Some
 * tests change the shared graph, which is safe only because it is rebuilt for every test.
 */
package live.document.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import live.document.generator.launcher.ProjectScanner;
import live.document.generator.method.BaseMethodMindMapGenerator;
import live.document.plsqlscanner.FaultTolerantAntlrSqlParser;
import live.document.plsqlscanner.PlSqlExplained;
import live.document.sample.SampleProject;
import live.document.scanner.CallGraph;
import live.document.scanner.MethodObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CallTreeTest {
    static final String SERVICE = "live.document.sample.OrderService";
    static final String SRC = "/src/main/java/live/document/sample/";
    /**
     * Only methods carrying a document become nodes; every generator and tree below is given this
     * filter.
     */
    static final Function<MethodObject, Boolean> DOCUMENTED = m -> m.getDocument() != null;
    /**
     * Nodes with no method, such as SQL operations, always pass; method nodes pass only when their
     * method's children are marked visible.
     */
    static final Function<CallNode, Boolean> HIDE_AUDIT = n -> n.getMethodObject() == null || n.getMethodObject().isChildrenVisible();

    @TempDir
    Path root;
    CallGraph graph;
    PlSqlExplained explained;

    @BeforeEach
    void scan() {
        // "execute" is the single method name passed for SQL calls, matching the SQL-method
        // setting of the scanner config.
        graph = new ProjectScanner(new FaultTolerantAntlrSqlParser())
                .scanProject(SampleProject.layout(root).toString(), List.of(), true, List.of("execute"));
        // The replacement adds a DBMS_OUTPUT.PUT_LINE call at the end of the procedure just before
        // PROCEDURE place. The expected trees then show it as [CALL] DBMS_OUTPUT.PUT_LINE under
        // ORDER_PKG.WRITE_LOG.
        explained = new FaultTolerantAntlrSqlParser().parse(SampleProject.ORDER_PKG.replace("  END;\n  PROCEDURE place",
                "    DBMS_OUTPUT.PUT_LINE(p_id);\n  END;\n  PROCEDURE place"), null).regular();
    }

    /**
     * Uses the platform separator and also ends with one, because the rendered text ends every
     * line, the last included.
     */
    static String lines(String... lines) {
        return String.join(System.lineSeparator(), lines) + System.lineSeparator();
    }

    private String markdown(CallTree tree) {
        Markdown4CallTree markdown = new Markdown4CallTree();
        markdown.init(tree, "http://repo", Map.of("live.document.sample.BaseService", "core"));
        StringBuilder document = new StringBuilder();
        tree.getNodes().forEach(n -> document.append(markdown.getDocument(n)));
        return document.toString();
    }

    @Test
    void mindMapOfOneMethod() {
        String mindMap = new BaseMethodMindMapGenerator(new MindMap4CallTree())
                .generate(graph, explained, SERVICE, "place", DOCUMENTED, null);
        // The place method's own inline document sits under a <其它> node as a ***_ leaf, while
        // check keeps its document under itself. Inside save, the second visit of check is only
        // Link(1.1), with no children. The later root-level call to ORDER_PKG.PLACE is likewise
        // not expanded again.
        assertEquals(lines(
                "* [[" + SRC + "OrderService.java 1]] 下单 ",
                "** <其它>",
                "***_ [[" + SRC + "OrderService.java 金额无效]]",
                "** [[" + SRC + "BaseService.java 1.1]] 校验订单 ",
                "***_ [[" + SRC + "BaseService.java 订单号不能为负]]",
                "** [[" + SRC + "OrderService.java 1.2]] 保存订单 ",
                "*** [[" + SRC + "BaseService.java Link(1.1)]] 校验订单 ",
                "*** [WRITE] ORDERS ",
                "*** [CALL] ORDER_PKG.PLACE ",
                "**** [WRITE] ORDERS ",
                "**** [CALL] ORDER_PKG.WRITE_LOG ",
                "***** [WRITE] ORDER_LOG ",
                "***** [CALL] DBMS_OUTPUT.PUT_LINE ",
                "** [[" + SRC + "OrderService.java 1.3]] 审计 ",
                "** [CALL] ORDER_PKG.PLACE "), mindMap);
        // Cleaning leaves this output unchanged, so no leaf here repeats its parent.
        assertEquals(mindMap, new CallTreeTextCleaner().cleanMindMap(mindMap));
    }

    @Test
    void customMindMapStylesAndCountsTransactions() {
        CustomMindMap4CallTree custom = new CustomMindMap4CallTree();
        // The expected output tags OrderService nodes applicationService, BaseService nodes acl
        // and link nodes link.
        custom.setColors(Map.of("applicationService", new String[]{"OrderService$"}, "domainService", new String[]{""},
                "acl", new String[]{"BaseService$"}));
        // Only check matches, yet the expected counts add up matches below a node: place shows T3,
        // while check, save and the Link(1.1) node each show T1.
        custom.setTransactionPattern(new String[]{"BaseService\\.check$"});
        String mindMap = new BaseMethodMindMapGenerator(custom).generate(graph, explained, SERVICE, "place", DOCUMENTED, HIDE_AUDIT);

        assertTrue(mindMap.startsWith("<style>"));
        assertTrue(mindMap.contains(lines(
                "* [[" + SRC + "OrderService.java 1]] 下单 \\n<T3> <<applicationService>>",
                "** <其它>",
                "***_ [[" + SRC + "OrderService.java 金额无效]]",
                "** [[" + SRC + "BaseService.java 1.1]] 校验订单 \\n<T1> <<acl>>",
                "***_ [[" + SRC + "BaseService.java 订单号不能为负]]",
                "** [[" + SRC + "OrderService.java 1.2]] 保存订单 \\n<T1> <<applicationService>>",
                "*** [[" + SRC + "BaseService.java Link(1.1)]] 校验订单 \\n<T1> <<link>>",
                "*** [WRITE] ORDERS ")), mindMap);
        // The text ends with a legend entry for the Link(1.1) node, pointing back to node 1.1.
        assertTrue(mindMap.endsWith("--- Link(1.1) 链接到1.1 <<link>>\n"));
        // The ACL style's background fills the acl node and its legend entry.
        assertEquals(3, new MindMapGenerator().generateSvg(mindMap).split("fill=\"#FF6A6A\"", -1).length);
    }

    @Test
    void markdownOfTheWholeGraphAndOfARootList() {
        // With no root list, the tree covers the whole graph, and the second root, 查询订单, is
        // numbered 2 with check as 2.1.
        String whole = markdown(new CallTree(graph, explained, DOCUMENTED));
        assertTrue(whole.contains(lines(
                "  * 2 [查询订单](http://repo" + SRC + "OrderService.java)",
                "    * 2.1 [校验订单](http://repo/core" + SRC + "BaseService.java)",
                "      * [订单号不能为负](http://repo/core" + SRC + "BaseService.java)",
                "    * [READ] ORDERS ",
                "    * [READ] CUSTOMERS ")), whole);

        // With OrderService's root methods given explicitly, check was already expanded under 1,
        // so under 2 it becomes Link(1.1) without its document.
        String rootList = markdown(new CallTree(graph, explained, graph.findClass(SERVICE).findRootMethods(), DOCUMENTED));
        assertTrue(rootList.endsWith(lines(
                "  * 2 [查询订单](http://repo" + SRC + "OrderService.java)",
                "    * Link(1.1) [校验订单](http://repo/core" + SRC + "BaseService.java)",
                "    * [READ] ORDERS ",
                "    * [READ] CUSTOMERS ")), rootList);
    }

    @Test
    void hiddenNodesAreRenumbered() {
        CallTree tree = new CallTree(graph, explained, graph.findClass(SERVICE).findMethod("place").get(0), DOCUMENTED);
        CallNode place = tree.getNodes().get(0);
        assertEquals("1.2", place.getChildren().get(1).getId());
        // Hiding check keeps its node in the children list, so the indices stay the same. Only the
        // ids of the later visible siblings shift: save goes from 1.2 to 1.1, and the next sibling
        // takes 1.2.
        tree.updateNodesVisible(n -> n.getMethodObject() == null || !n.getMethodObject().getMethodName().equals("check"));
        assertEquals("1.1", place.getChildren().get(1).getId());
        assertEquals("1.2", place.getChildren().get(2).getId());
        assertTrue(markdown(tree).contains(lines(
                "    * 1.1 [保存订单](http://repo" + SRC + "OrderService.java)",
                "      * [WRITE] ORDERS ")));
    }

    @Test
    void sqlLinksAndClonesKeepTheirOperations() {
        CallNode place = new CallTree(graph, explained, graph.findClass(SERVICE).findMethod("place").get(0), DOCUMENTED).getNodes().get(0);
        // place calls ORDER_PKG.PLACE again after save expanded it.
        assertEquals("Link(1.2.2)", place.getChildren().get(place.getChildren().size() - 1).getId());
        // The node is built from save's node with no parent and an accept-all filter. Its children
        // still include the nested check, the table write and the procedure call.
        CallNode save = new CallNode(null, place.getChildren().get(1), n -> true);
        assertEquals(List.of("校验订单", "[WRITE] ORDERS", "[CALL] ORDER_PKG.PLACE"),
                save.getChildren().stream().map(CallNode::getText).collect(Collectors.toList()));
    }

    @Test
    void docMindMapToSvgAndMarkdown() throws Exception {
        MethodObject check = graph.findClass("live.document.sample.BaseService").findMethod("check").get(0);
        // Adding place as a callee of check closes a cycle place → check → place. The Kotlin
        // source name moves BaseService's links under src/main/kotlin.
        check.addCallee(graph.findClass(SERVICE).findMethod("place").get(0));
        graph.findClass("live.document.sample.BaseService").setSourceFileName("BaseService.kt");
        String mindMap = new MindMapGenerator().generateMindMaps(graph, SERVICE, "http://repo");
        assertTrue(mindMap.startsWith(lines(
                "* 1 [[http://repo" + SRC + "OrderService.java 下单]]",
                "** 1.1 其它",
                "***_ [[http://repo" + SRC + "OrderService.java 金额无效]]",
                "** 1.2 [[http://repo/src/main/kotlin/live/document/sample/BaseService.kt 校验订单]]",
                "***_ [[http://repo/src/main/kotlin/live/document/sample/BaseService.kt 订单号不能为负]]",
                "** 1.3 [[http://repo" + SRC + "OrderService.java 保存订单]]")), mindMap);
        // Converting to markdown keeps the numbers, turns [[url text]] into [text](url), and
        // leaves unlinked text such as 其它 as it is.
        assertTrue(new MarkdownUtils().mindMap2Markdown(mindMap).startsWith(lines(
                "  * 1 [下单](http://repo" + SRC + "OrderService.java)",
                "    * 1.1 其它")));

        String svg = new MindMapGenerator().generateSvg(mindMap);
        Files.writeString(root.resolve("mindmap.svg"), svg);
        // 下单, 校验订单 and 查询订单: the nodes of both root methods.
        assertTrue(svg.contains("&#19979;&#21333;") && svg.contains("&#26657;&#39564;&#35746;&#21333;")
                && svg.contains("&#26597;&#35810;&#35746;&#21333;"), svg);
    }
}
