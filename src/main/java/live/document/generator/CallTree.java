/*
 * Builds a forest of CallNode trees from a CallGraph, starting from the root methods of every
 * class accepted by isDocumentRoot, from one root method, or from a list of root methods.
 * createNode walks callees depth-first and shares scannedMethods within one walk. A method reached
 * again becomes a link to its first real node, which is found through tmpMethodRealNodeMap. Each
 * expanded method's SQL operations become child nodes, and stored procedures are expanded from
 * PlSqlExplained. After building, updateIdAndLink numbers the nodes, resolves procedure link
 * targets and fills link ids. updateNodesVisible repeats the numbering after visibility changes.
 */
package live.document.generator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import live.document.plsqlscanner.DbAction;
import live.document.plsqlscanner.PlSqlExplained;
import live.document.plsqlscanner.PlSqlObject;
import live.document.scanner.CallGraph;
import live.document.scanner.ClassObject;
import live.document.scanner.DbObjectTypeEnum;
import live.document.scanner.DbOperation;
import live.document.scanner.DbOperationTypeEnum;
import live.document.scanner.MethodObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to generate a call tree(ignore return) from one or more class
 */
public class CallTree {
    private final static Logger logger = LoggerFactory.getLogger(CallTree.class);

    /**
     * Root nodes in creation order, numbered "1", "2", and so on by updateNodesId.
     */
    private List<CallNode> nodes = new ArrayList<>();
    private CallGraph callGraph;
    private PlSqlExplained plSqlExplained;
    private Function<MethodObject, Boolean> canBeCallNode;
    /**
     * Maps each method to the latest non-link node created for it. Entries accumulate across all
     * walks, and a later real node for the same method overwrites the earlier one.
     */
    private Map<MethodObject, CallNode> tmpMethodRealNodeMap = new HashMap<>();

    /**
     * Leaves the forest empty and the graph, the PL/SQL data and the predicate null.
     */
    public CallTree() {
    }

    public CallTree(CallGraph callGraph, PlSqlExplained plSqlExplained, Function<MethodObject, Boolean> canBeCallNode) {
        this.callGraph = callGraph;
        this.plSqlExplained = plSqlExplained;
        this.canBeCallNode = canBeCallNode;

        // Each class gets its own walks, and createNodes gives every root method fresh sets, so a
        // method shared by two roots is fully expanded under both.
        List<ClassObject> classes = callGraph.getClasses().stream().filter(this::isDocumentRoot).collect(Collectors.toList());
        classes.forEach(this::createNodes);

        updateIdAndLink();
    }

    public CallTree(CallGraph callGraph, PlSqlExplained plSqlExplained, MethodObject rootMethod, Function<MethodObject, Boolean> canBeCallNode) {
        this.callGraph = callGraph;
        this.plSqlExplained = plSqlExplained;
        this.canBeCallNode = canBeCallNode;
        createNode(null, rootMethod, new HashSet<>(), new HashSet<>());
        updateIdAndLink();
    }

    public CallTree(CallGraph callGraph, PlSqlExplained plSqlExplained, List<MethodObject> rootMethods, Function<MethodObject, Boolean> canBeCallNode) {
        this.callGraph = callGraph;
        this.plSqlExplained = plSqlExplained;
        this.canBeCallNode = canBeCallNode;
        // All roots share one scannedMethods set and one visitedProcedures set. A method expanded
        // under an earlier root becomes a link under a later one, and a root that was already
        // scanned is skipped entirely.
        createRootMethodNodes(rootMethods, new HashSet<>(), new HashSet<>());
        updateIdAndLink();
    }

    private void createRootMethodNodes(List<MethodObject> rootMethods, Set<MethodObject> scannedMethods, HashSet<String> visitedProcedures) {
        rootMethods.stream().forEach(r -> createNode(null, r, scannedMethods, visitedProcedures));
    }

    /**
     * Order matters: link ids read real ids and link targets, so SQL link targets are set before
     * link ids are computed.
     */
    private void updateIdAndLink() {
        updateNodesId();
        updateSqlLinkNodes();
        updateNodesLinkId();
    }

    private void updateSqlLinkNodes() {
        for (CallNode node : nodes) {
            updateSqlLinkNodes(node);
        }
    }

    /**
     * Only procedure nodes flagged as links get a target, found by name alone. A null target later
     * shows as "<Unknown>".
     */
    private void updateSqlLinkNodes(CallNode node) {
        if (node.getDbOperation() != null && (node.getDbOperation().getObjectType() == DbObjectTypeEnum.PROCEDURE_FUNCTION) && node.isLink()) {
            CallNode targetNode = findLinkedSqlNode(node.getDbOperation().getName());
            node.setLinkedNode(targetNode);
        }
        for (CallNode child : node.getChildren()) {
            updateSqlLinkNodes(child);
        }
    }

    private CallNode findLinkedSqlNode(String dbProcedureName) {
        for (CallNode node : nodes) {
            CallNode result = findLinkedSqlNode(node, dbProcedureName);
            if (result != null) return result;
        }
        return null;
    }

    /**
     * Pre-order search that returns the first node whose operation name equals the given name,
     * ignoring case.
     */
    private CallNode findLinkedSqlNode(CallNode node, String dbProcedureName) {
        if (node.getDbOperation() != null && dbProcedureName.equalsIgnoreCase(node.getDbOperation().getName())) {
            return node;
        }
        for (CallNode child : node.getChildren()) {
            CallNode linkedSqlNode = findLinkedSqlNode(child, dbProcedureName);
            if (linkedSqlNode != null) return linkedSqlNode;
        }
        return null;
    }

    /**
     * Link targets set during construction are kept, so only the ids are cleared and recomputed.
     */
    public void updateNodesVisible(Function<CallNode, Boolean> visibleFunc) {
        for (CallNode node : nodes) {
            node.updateVisible(visibleFunc);
        }
        resetNodesId();
        updateNodesId();
        updateNodesLinkId();
    }

    public CallGraph getCallGraph() {
        return callGraph;
    }

    private void updateNodesLinkId() {
        nodes.forEach(n -> n.updateLinkedId());
    }

    private void resetNodesId() {
        nodes.forEach(n -> n.resetId());
    }

    /**
     * Roots that are links or hidden get no number, and the next numbered root takes the following
     * integer.
     */
    private void updateNodesId() {
        int i = 0;
        for (CallNode node : nodes) {
            if (!node.isLink() && node.isVisible()) {
                i++;
                node.setId("" + i);
            }
        }
    }


    /**
     * For sub class override
     * return:
     * if current class's root methods should be analyse
     */
    protected boolean isDocumentRoot(ClassObject aClass) {
        return true;
    }

    /**
     * call tree start from class.findRootMethod
     */
    private void createNodes(ClassObject aClass) {
        // Each root method starts with empty scanned-method and procedure sets.
        List<MethodObject> methods = aClass.findRootMethods();
        for (MethodObject rootMethod : methods) {
            createNode(null, rootMethod, new HashSet<>(), new HashSet<>());
        }
    }

    /**
     * Create a call node
     *
     * @param parent         parent node, maybe null when this method is the entry method
     * @param methodObject   this method objects
     * @param scannedMethods all scanned methods after the entry method
     */
    private void createNode(CallNode parent, MethodObject methodObject, Set<MethodObject> scannedMethods, HashSet<String> visitedProcedures) {
        // A root that this walk already scanned is dropped rather than shown as a link.
        if (isRootMethodAndAlreadyExists(parent, methodObject, scannedMethods)) return;

        CallNode node = new CallNode(parent, methodObject, canBeCallNode);
        // The link flag is read before the method is added, so only the second and later visits in
        // one walk become links.
        node.setLink(scannedMethods.contains(methodObject));
        scannedMethods.add(methodObject);
        CallNode newParent;
        // A root is always attached. A non-root method rejected by canBeCallNode gets a node that
        // is never attached, and its callees and SQL nodes hang from the nearest accepted ancestor
        // instead.
        if (parent == null) {
            nodes.add(node);
            newParent = node;
        } else {
            if (canBeCallNode.apply(methodObject)) {
                parent.addChild(node);
                newParent = node;
            } else {
                newParent = parent;
            }
        }

        //for linked node to find its real node
        if (!node.isLink()) {
            tmpMethodRealNodeMap.put(methodObject, node);
        }

        //should after add child, for index
        if (node.isLink()) {
            // A link stops the recursion here, which is also what ends recursive call chains.
            if (tmpMethodRealNodeMap.containsKey(methodObject)) {
                node.setLinkedNode(tmpMethodRealNodeMap.get(methodObject));
                return;
            } else {
                throw new RuntimeException("NOT FOUND REAL NODE");
            }
        }

        // When children are not visible, the node stays, but neither its callees nor its SQL
        // operations are expanded. Constructor calls ("<init>") are skipped, and callee nodes are
        // added before SQL nodes.
        if (methodObject.isChildrenVisible()) {
            methodObject.calleeStream(MethodObject.class)
                    .filter(m -> !m.getMethodName().equals("<init>"))
                    .forEach(callee -> createNode(newParent, callee, scannedMethods, visitedProcedures));
            createSqlNode(newParent, methodObject.takeDbOperations(), visitedProcedures);
        }
    }

    /**
     * Pre-order search across roots for the first non-link node of the given method.
     */
    private CallNode findLinkedNodeOfMethod(MethodObject methodObject) {
        for (CallNode node : nodes) {
            CallNode realLinkedNode = findRealLinkedNode(node, methodObject);
            if (realLinkedNode != null) return realLinkedNode;
        }
        return null;
    }

    private CallNode findRealLinkedNode(CallNode node, MethodObject methodObject) {
        if (isRealMethodNode(methodObject, node)) return node;
        for (CallNode child : node.getChildren()) {
            CallNode realLinkedNode = findRealLinkedNode(child, methodObject);
            if (realLinkedNode != null) return realLinkedNode;
        }
        return null;
    }

    private boolean isRootMethodAndAlreadyExists(CallNode parent, MethodObject methodObject, Set<MethodObject> scannedMethods) {
        return parent == null && scannedMethods.contains(methodObject);
    }

    /**
     * for sql operations of this method node,
     *
     * @param dbOperations don't forget merge
     */
    private void createSqlNode(CallNode parent, List<DbOperation> dbOperations, Set<String> visitedProcedures) {
        // Every operation becomes a child node, even when it repeats. Procedure names are
        // remembered before expansion, and the check is case-sensitive, so nested procedure calls
        // cannot loop.
        for (DbOperation dbOperation : dbOperations) {
            CallNode node = new CallNode(parent, dbOperation);
            parent.addChild(node);
            if (dbOperation.getObjectType() == DbObjectTypeEnum.PROCEDURE_FUNCTION) {
                if (!visitedProcedures.contains(dbOperation.getName())) {
                    visitedProcedures.add(dbOperation.getName());
                    createProcedureChildNode(node, visitedProcedures);
                } else {
                    // A repeated procedure's node becomes a link; its body is not expanded again.
                    node.setLink(true);
                }
            }
        }
    }

    private void createProcedureChildNode(CallNode node, Set<String> visitedProcedures) {
        PlSqlObject plSqlObject = plSqlExplained.findByName(node.getDbOperation().getName());
        // A procedure that PlSqlExplained does not know stays a node without children.
        if (plSqlObject != null) {
            List<DbOperation> dbOperations = collectDbOperations(plSqlObject);
            createSqlNode(node, dbOperations, visitedProcedures);
        }
    }

    /**
     * Action "C" becomes a procedure call, actions in WriteTableActions become table writes, and
     * every other action becomes a table read.
     */
    private DbOperation createOperationFromAction(DbAction action) {
        if ("C".equals(action.getAction())) {
            return new DbOperation(action.getTargetCode(), DbObjectTypeEnum.PROCEDURE_FUNCTION, DbOperationTypeEnum.CALL);
        }
        if (DbAction.WriteTableActions.contains(action.getAction())) {
            return new DbOperation(action.getTargetCode(), DbObjectTypeEnum.TABLE, DbOperationTypeEnum.WRITE);
        }
        return new DbOperation(action.getTargetCode(), DbObjectTypeEnum.TABLE, DbOperationTypeEnum.READ);
    }

    /**
     * Example: reading T, calling P and then writing T yields two operations, first T (its read
     * and write merged) and then the call to P.
     */
    private List<DbOperation> collectDbOperations(PlSqlObject plSqlObject) {
        // Actions are grouped by target name and merged into one operation per name, in the order
        // each name is first seen.
        return plSqlObject.getActions().stream().map(this::createOperationFromAction)
                .collect(Collectors.groupingBy(DbOperation::getName, LinkedHashMap::new, Collectors.toList()))
                .values().stream()
                .map(DbOperation::mergeDbOperation)
                .collect(Collectors.toList());
    }

    private boolean isRealMethodNode(MethodObject methodObject, CallNode node) {
        return !node.isLink() && node.getMethodObject() != null && node.getMethodObject().equals(methodObject);
    }

    /**
     * Returns the live list of roots, so changes made by the caller affect this tree.
     */
    public List<CallNode> getNodes() {
        return nodes;
    }
}
