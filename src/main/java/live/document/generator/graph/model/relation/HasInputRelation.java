/*
 * Defines a HAS_INPUT edge between two graph nodes, carrying no extra data.
 */
package live.document.generator.graph.model.relation;

public class HasInputRelation extends GraphRelation {
    public static final String label = "HAS_INPUT";

    public HasInputRelation(GraphNode from, GraphNode to) {
        super(from, label, to);
    }
}
