/*
 * Relation fixed to the EXTENDS label, linking the from node to the to node.
 */
package live.document.generator.export.neo4j.relation;

public class ExtendsRelation extends GraphRelation {
    public static final String LABEL = "EXTENDS";

    public ExtendsRelation(GraphNode from, GraphNode to) {
        super(from, LABEL, to);
    }
}
