/*
 * Defines a BELONG_TO edge between two graph nodes, carrying no extra data.
 */
package live.document.generator.graph.model.relation;

public class BelongToRelation extends GraphRelation {
    public static final String LABEL = "BELONG_TO";

    public BelongToRelation(GraphNode from, GraphNode to) {
        super(from, LABEL, to);
    }
}
