/*
 * Defines a READ edge between two graph nodes, with no extra data.
 */
package live.document.generator.graph.model.relation;

public class ReadRelation extends GraphRelation {
    public static final String LABEL = "READ";

    public ReadRelation(GraphNode from, GraphNode to) {
        super(from, LABEL, to);
    }
}
