/*
 * Defines a HAS_OUTPUT edge between two graph nodes, carrying no extra data.
 */
package live.document.generator.graph.model.relation;

public class HasOutputRelation extends GraphRelation {
    public static final String label = "HAS_OUTPUT";
    public HasOutputRelation(GraphNode from, GraphNode to) {
        super(from, label, to);
    }
}
