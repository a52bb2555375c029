/*
 * Relation with the DEPENDS_ON label that also stores an integer count given at construction.
 */
package live.document.generator.export.neo4j.relation;

public class DependsOnRelation extends GraphRelation {
    public static final String LABEL = "DEPENDS_ON";

    private int count;

    public DependsOnRelation(GraphNode from, GraphNode to, int count) {
        super(from, LABEL, to);
        this.count = count;
    }
}
