/*
 * Defines an IS edge between two graph nodes, with no extra data.
 */
package live.document.generator.graph.model.relation;

public class IsRelation extends GraphRelation {
    public static final String LABEL = "IS";

    public IsRelation(GraphNode from, GraphNode to) {
        super(from, LABEL, to);
    }
}
