/*
 * Defines a DEPENDS_ON edge between two graph nodes that keeps an integer count alongside the
 * inherited label and endpoints.
 */
package live.document.generator.graph.model.relation;

public class DependsOnRelation extends GraphRelation {
    public static final String LABEL = "DEPENDS_ON";

    private int count;

    public DependsOnRelation(GraphNode from, GraphNode to, int count) {
        super(from, LABEL, to);
        this.count = count;
    }
}
