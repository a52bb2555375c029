/*
 * Computes which businesses each Java method and PL/SQL procedure refers to, and publishes the
 * result as the ref-biz-map task output. It builds one directed graph whose nodes are methods and
 * procedures keyed by code and whose edges are calls. The graph is then streamed one ScNode group
 * at a time. updateSelfRefBizs maps each node's tables to businesses, and updateTotalRefBizs
 * merges that result with the totals already stored for the group's callees. NodeBizHelper is the
 * state shared across groups, so a callee's total only counts if its group was streamed earlier.
 */
package live.document.generator.launcher.tasks.refbiz;

import com.happy3w.math.graph.DirectGraph;
import com.happy3w.math.graph.GraphEdge;
import com.happy3w.math.graph.GraphNode;
import com.happy3w.math.graph.ScNode;
import com.happy3w.task.composer.TaskData;
import com.happy3w.toolkits.utils.TimeStepAction;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import live.document.generator.launcher.TaskLauncher.Outputs;
import live.document.generator.launcher.model.DBTableModel;
import live.document.generator.launcher.tasks.AllTableCollector;
import live.document.plsqlscanner.PlSqlExplained;
import live.document.scanner.CallGraph;
import live.document.scanner.VisitTableObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefBusinessGenerator {
    private static final Logger log = LoggerFactory.getLogger(RefBusinessGenerator.class);

    public static final String RefBusinessMap = "ref-biz-map";

    @TaskData(RefBusinessMap)
    public Map<String, RefBizInfo> generateRefBizMap(@TaskData(Outputs.CallGraphWithBackend) CallGraph callGraph,
                                                     @TaskData(Outputs.ExplainedSql) PlSqlExplained plSqlExplained,
                                                     @TaskData(AllTableCollector.TableModelMap) Map<String, DBTableModel> tableModelMap) {
        // Collectors.toMap throws if two table models share a code or if any business is null.
        Map<String, String> tableBizMap = createTableBizMap(tableModelMap);

        log.info("Start to create full call graph for ref biz.");
        DirectGraph<String, LogicNode, Long, Long> fullCallGraph = createFullCallGraph(callGraph, plSqlExplained);

        log.info("Start to calculate ref biz.");
        NodeBizHelper nodeBizHelper = new NodeBizHelper();
        Integer totalNodeCount = fullCallGraph.nodeCount();
        // Each group passing through peek advances this counter, which logs "Calculate ref biz
        // step/total" with the node count as the total.
        TimeStepAction<ScNode<String, LogicNode, Long, Long>> nodeLogger = new TimeStepAction<>(5000L, step -> log.info("Calculate ref biz {}/{}", step, totalNodeCount));
        fullCallGraph.scNodeStream()
                .peek(nodeLogger::increase)
                .forEach(sc -> {
                    // The self set is computed first because the group's total is built from it
                    // plus its callees' totals.
                    Set<String> scSelfRefBiz = updateSelfRefBizs(sc, tableBizMap::get, nodeBizHelper);
                    updateTotalRefBizs(sc, scSelfRefBiz, nodeBizHelper);
                });

        return nodeBizHelper.getRefBizMap();
    }

    /**
     * Maps each node's table names to businesses, stores them as that node's self set, and returns
     * the union over the whole group. For example, two nodes reading tables mapped to A and B
     * yield {A, B}. A table absent from the mapper yields a null element in the set.
     */
    public Set<String> updateSelfRefBizs(ScNode<String, LogicNode, Long, Long> scNode, Function<String, String> dbItemBizMapper, NodeBizHelper nodeBizHelper) {
        Set<String> scSelfRefBiz = new HashSet<>();

        for (GraphNode<String, LogicNode, Long, Long> node : scNode.nodeList()) {
            Set<String> selfRefBizs = node.getValue().tableNames()
                    .map(dbItemBizMapper)
                    .collect(Collectors.toSet());
            nodeBizHelper.setSelfRefBizs(node.getId(), selfRefBizs);
            scSelfRefBiz.addAll(selfRefBizs);
        }

        return scSelfRefBiz;
    }

    private DirectGraph<String, LogicNode, Long, Long> createFullCallGraph(CallGraph callGraph, PlSqlExplained plSqlExplained) {
        DirectGraph<String, LogicNode, Long, Long> fullCallGraph = new DirectGraph<>(callGraph.getClasses().size() * 15);

        Stream<LogicNode> methods = callGraph.getClasses().stream()
                .flatMap(c -> c.getMethods().stream())
                .map(MethodNode::new);
        Stream<LogicNode> procedures = plSqlExplained.allProcedure().map(ProcedureNode::new);
        // All nodes are added before any edge, so the edge filter below can check that both ends
        // exist.
        Stream.concat(methods, procedures)
                .map(logic -> new GraphNode<String, LogicNode, Long, Long>(logic.getCode()).withValue(logic))
                .forEach(fullCallGraph::acceptNode);

        // One counter shared by both edge streams gives every edge a distinct id, and every edge
        // weight is 0.
        AtomicLong idHolder = new AtomicLong(0);
        // Java edges come from every callee of every method except table visits, which feed the
        // self businesses instead of the graph.
        Stream<GraphEdge<Long, Long, String>> methodEdges = callGraph.getClasses().stream()
                .flatMap(c -> c.getMethods().stream())
                .flatMap(method -> method.getCallees().stream()
                        .filter(callee -> !(callee instanceof VisitTableObject))
                        .map(callee -> new GraphEdge<>(idHolder.incrementAndGet(), method.getCode(), callee.getCode(), 0L)));
        // Procedure edges come only from actions coded "C", running from the procedure's full name
        // to the action's target code.
        Stream<GraphEdge<Long, Long, String>> procedureEdges = plSqlExplained.allProcedure()
                .flatMap(from -> from.getActions().stream()
                        .filter(a -> "C".equals(a.getAction()))
                        .map(to -> new GraphEdge<>(idHolder.incrementAndGet(), from.getFullName(), to.getTargetCode(), 0L)));
        // Edges whose source or target code matches no node are dropped. The rest are attached as
        // outcomes of their source node.
        Stream.concat(methodEdges, procedureEdges)
                .filter(edge -> fullCallGraph.node(edge.getFrom()) != null && fullCallGraph.node(edge.getTo()) != null)
                .forEach(edge -> fullCallGraph.node(edge.getFrom()).withOutcome(edge));

        return fullCallGraph;
    }

    private Map<String, String> createTableBizMap(Map<String, DBTableModel> tableModelMap) {
        return tableModelMap.values().stream().collect(Collectors.toMap(DBTableModel::getCode, DBTableModel::getBusiness));
    }

    /**
     * Builds a group's total as the union of its callees' stored totals and its own self set, then
     * stores that same set for every node in the group. For example, self {A} with callees holding
     * {B} and {A, C} gives {A, B, C}.
     */
    public void updateTotalRefBizs(ScNode<String, LogicNode, Long, Long> sc,
                                   Set<String> scSelfRefBiz,
                                   NodeBizHelper nodeBizHelper) {
        Set<String> calleeBizs = sc.nodeStream()
                .flatMap(GraphNode::outcomeStream)
                .flatMap(outcome -> nodeBizHelper.getTotalRefBizs(outcome.getTo()).stream())
                .collect(Collectors.toSet());

        final Set<String> totalRefBiz;
        // A copy is made only when the self set adds something. Otherwise the freshly collected
        // callee set already is the total and is reused, as with self {A} and callees {A, B}.
        if (!calleeBizs.containsAll(scSelfRefBiz)) {
            totalRefBiz = new HashSet<>(calleeBizs);
            totalRefBiz.addAll(scSelfRefBiz);
        } else {
            totalRefBiz = calleeBizs;
        }

        // An empty total is not stored, which leaves these nodes on the shared EMPTY default. When
        // it is stored, one set instance is shared by every node in the group.
        if (!totalRefBiz.isEmpty()) {
            for (GraphNode<String, LogicNode, Long, Long> node : sc.nodeList()) {
                nodeBizHelper.setTotalRefBizs(node.getId(), totalRefBiz);
            }
        }
    }
}
