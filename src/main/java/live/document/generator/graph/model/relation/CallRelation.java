/*
 * Defines a CALL edge between two graph nodes that also carries an integer weight, which getWeight
 * returns.
 */
package live.document.generator.graph.model.relation;

public class CallRelation extends GraphRelation {
    public static final String LABEL = "CALL";

    private int weight;

    public CallRelation(GraphNode from, GraphNode to, int weight) {
        super(from, LABEL, to);
        this.weight = weight;
    }

    public int getWeight() {
        return weight;
    }
}
