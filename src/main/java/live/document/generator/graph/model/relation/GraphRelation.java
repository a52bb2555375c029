/*
 * Holds a directed, labelled edge made of a source node, a label string and a target node. Each is
 * set once in the constructor and read through a getter.
 */
package live.document.generator.graph.model.relation;

public class GraphRelation {
    private String label;

    private GraphNode from;
    private GraphNode to;

    /**
     * Arguments go in the order from, label, to, and each subclass passes its own label constant
     * in the middle.
     */
    public GraphRelation(GraphNode from, String label, GraphNode to) {
        this.from = from;
        this.label = label;
        this.to = to;
    }

    public GraphNode getFrom() {
        return from;
    }

    public GraphNode getTo() {
        return to;
    }

    public String getLabel() {
        return label;
    }
}
