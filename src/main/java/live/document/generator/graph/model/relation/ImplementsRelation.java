/*
 * Defines an IMPLEMENTS edge between two graph nodes, carrying no extra data.
 */
package live.document.generator.graph.model.relation;

public class ImplementsRelation extends GraphRelation {
    public static final String label = "IMPLEMENTS";
    public ImplementsRelation(GraphNode from, GraphNode to) {
        super(from, label, to);
    }
}
