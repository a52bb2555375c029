/*
 * Represents one node of a call tree, holding either a scanned method or a database operation,
 * together with its parent, its ordered children and the exceptions reported for it. A node marked
 * as a link stands for a method or procedure that is already expanded elsewhere, and linkedNode
 * then points at that real node. setId numbers the visible, non-link nodes top-down as dotted ids.
 * updateLinkedId has to run after setId, because a link node copies its target's id. updateVisible
 * and resetId let the tree be hidden selectively and then renumbered.
 */
package live.document.generator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import live.document.scanner.DbOperation;
import live.document.scanner.ExceptionObject;
import live.document.scanner.MethodObject;

public class CallNode {
    private CallNode parent = null;
    private List<CallNode> children = new ArrayList<>();
    /**
     * True when this node repeats a method or procedure that is already expanded. Link nodes get
     * no number from setId and take their id from updateLinkedId instead.
     */
    private boolean link;

    /**
     * Java Method
     */
    private MethodObject methodObject;

    /**
     * Sql Operation
     */
    private DbOperation dbOperation;
    /**
     * Decides which callee methods get a node of their own. The rule exceptions of callees it
     * rejects are folded into isolatedExceptions.
     */
    private Function<MethodObject, Boolean> canBeCallNode;
    private CallNode linkedNode;


    /**
     * Exceptions in this method
     */
    private List<ExceptionObject> selfExceptions = new ArrayList<>();
    /**
     * Exceptions from children nodes that cannot create by list method document
     */
    private List<ExceptionObject> isolatedExceptions = new ArrayList<>();
    /**
     * Null until the first setId and "" after resetId. Link nodes receive "Link(<target id>)" or
     * "<Unknown>".
     */
    private String id;
    private boolean visible = true;

    private CallNode() {

    }

    /**
     * We only create two kinds of node: method nodes / sql nodes
     */
    public CallNode(CallNode parent, MethodObject methodObject, Function<MethodObject, Boolean> canBeCallNode) {
        this.parent = parent;
        this.methodObject = methodObject;
        this.canBeCallNode = canBeCallNode;

        // canBeCallNode is assigned just above and must be set before this point, because the
        // isolated-exception walk on the next line calls it.
        selfExceptions.addAll(methodObject.getRuleExceptions());
        isolatedExceptions.addAll(getAllIsolatedChildrenException(methodObject, new HashSet<>()));
    }

    public CallNode(CallNode parent, DbOperation dbOperation) {
        this.parent = parent;
        this.dbOperation = dbOperation;
    }

    /**
     * For clone this node
     */
    public CallNode(CallNode parent, CallNode node, Function<CallNode, Boolean> filterFunc) {
        this.parent = parent;
        this.link = node.link;
        //元方法本体
        this.methodObject = node.getMethodObject();
        // Only one of methodObject and dbOperation is set, depending on which constructor built
        // the source node.
        this.dbOperation = node.dbOperation;
        this.canBeCallNode = node.canBeCallNode;
        // The clone keeps pointing at the source node's link target, not at a node inside the
        // cloned tree.
        this.linkedNode = node.linkedNode;
        this.selfExceptions.addAll(node.selfExceptions);
        this.isolatedExceptions.addAll(node.isolatedExceptions);
        // Children are cloned recursively with the same filter. A child the filter rejects is
        // dropped together with its whole subtree.
        node.getChildren().stream()
            .filter(n -> filterFunc.apply(n))
            .forEach(n -> this.children.add(new CallNode(this, n, filterFunc)));
    }

    /**
     * Walks callees depth-first, skipping callees that qualify as call nodes and callees already
     * in scannedMethods, which stops cycles and duplicates. Example: if A calls B and neither
     * qualifies, and B calls C and B again, the result is B's exceptions followed by C's, and B is
     * not visited a second time.
     */
    private List<ExceptionObject> getAllIsolatedChildrenException(MethodObject method, Set<MethodObject> scannedMethods) {
        List<ExceptionObject> result = new ArrayList<>();
        method
            .calleeStream(MethodObject.class)
            .filter(callee -> !canBeCallNode.apply(callee) && !scannedMethods.contains(callee))
            .forEach(callee -> {
                scannedMethods.add(callee);
                result.addAll(callee.getRuleExceptions());
                result.addAll(getAllIsolatedChildrenException(callee, scannedMethods));
            });
        return result;
    }

    public List<CallNode> getChildren() {
        return children;
    }

    public boolean isLink() {
        return link;
    }

    public void setLink(boolean link) {
        this.link = link;
    }

    public MethodObject getMethodObject() {
        return methodObject;
    }

    public void setLinkedNode(CallNode linkedNode) {
        this.linkedNode = linkedNode;
    }

    public CallNode getLinkedNode() {
        return linkedNode;
    }

    public void addChild(CallNode callNode) {
        children.add(callNode);
    }

    /**
     * Example: a node given "1" whose children are visible, link, hidden and visible assigns "1.1"
     * and "1.2". The skipped children and their subtrees keep whatever id they already had.
     */
    public void setId(String id) {
        this.id = id;
        int i = 0;
        for (CallNode child : children) {
            //link node not have id
            if (child.isVisible() && !child.isLink()){
                i++;
                child.setId(this.id + "." + i);
            }
        }
    }

    public String getId() {
        return id;
    }

    /**
     * A hidden node stops the walk, so links below it keep their old id. The target's id is read
     * as it stands, so numbering must already be done.
     */
    public void updateLinkedId() {
        if (!isVisible()) return;
        if (this.link) {
            if (linkedNode != null) {
                id = "Link(" + linkedNode.getId() + ")";
            } else {
                //virtual linked node, no connected to tree
                id = "<Unknown>";
            }
        }
        children.forEach(c -> c.updateLinkedId());
    }

    public String getText() {
        if (methodObject != null) return methodObject.getDocument();
        if (dbOperation != null) return dbOperation.toString();
        return "";
    }

    public List<ExceptionObject> getSelfExceptions() {
        return selfExceptions;
    }

    public List<ExceptionObject> getIsolatedExceptions() {
        return isolatedExceptions;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Every node is evaluated on its own, so a child can stay visible under a hidden parent.
     */
    public void updateVisible(Function<CallNode, Boolean> visibleFunc) {
        visible = visibleFunc.apply(this);
        children.forEach(c -> c.updateVisible(visibleFunc));
    }

    public void resetId() {
        id = "";
        children.forEach(c -> c.resetId());
    }

    public CallNode getParent() {
        return parent;
    }

    public DbOperation getDbOperation() {
        return dbOperation;
    }
}
