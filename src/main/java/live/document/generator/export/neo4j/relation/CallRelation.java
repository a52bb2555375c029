/*
 * Relation with the CALL label that also carries an integer weight, read back through getWeight.
 */
package live.document.generator.export.neo4j.relation;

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
