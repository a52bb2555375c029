/*
 * Defines an EXTENDS edge from one graph node to another, carrying no extra data.
 */
package live.document.generator.graph.model.relation;

public class ExtendsRelation extends GraphRelation {
    public static final String LABEL = "EXTENDS";

    public ExtendsRelation(GraphNode from, GraphNode to) {
        super(from, LABEL, to);
    }
}
