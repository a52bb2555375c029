/*
 * Defines a WRITE edge between two graph nodes, with no extra data.
 */
package live.document.generator.graph.model.relation;

public class WriteRelation extends GraphRelation {
    public static final String LABEL = "WRITE";

    public WriteRelation(GraphNode from, GraphNode to) {
        super(from, LABEL, to);
    }
}
