/*
 * Relation fixed to the IS label, linking the from node to the to node.
 */
package live.document.generator.export.neo4j.relation;

public class IsRelation extends GraphRelation {
    public static final String LABEL = "IS";

    public IsRelation(GraphNode from, GraphNode to) {
        super(from, LABEL, to);
    }
}
