/*
 * Base edge holding a label and its from and to nodes, all set only in the constructor; each
 * subclass passes its own label constant.
 */
package live.document.generator.export.neo4j.relation;

public class GraphRelation {
    private String label;
    private GraphNode from;
    private GraphNode to;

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
