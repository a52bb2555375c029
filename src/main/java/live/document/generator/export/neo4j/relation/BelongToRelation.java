/*
 * Relation fixed to the BELONG_TO label, linking the from node to the to node.
 */
package live.document.generator.export.neo4j.relation;

public class BelongToRelation extends GraphRelation {
    public static final String LABEL = "BELONG_TO";

    public BelongToRelation(GraphNode from, GraphNode to) {
        super(from, LABEL, to);
    }
}
