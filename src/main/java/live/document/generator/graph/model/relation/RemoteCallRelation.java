/*
 * Defines a REMOTE_CALL edge between two graph nodes that carries an integer weight, built the
 * same way as the CALL edge.
 */
package live.document.generator.graph.model.relation;

public class RemoteCallRelation extends GraphRelation {
    public static final String label = "REMOTE_CALL";

    private int weight;

    public RemoteCallRelation(GraphNode from, GraphNode to, int weight) {
        super(from, label, to);
        this.weight = weight;
    }

    public int getWeight() {
        return weight;
    }
}
