/*
 * Defines a REFERENCE edge between two graph nodes that also records a required context name.
 */
package live.document.generator.graph.model.relation;

import java.util.Objects;

public class ReferenceRelation extends GraphRelation {
    public static final String label = "REFERENCE";

    private String contextName;

    public ReferenceRelation(GraphNode from, GraphNode to, String contextName) {
        super(from, label, to);
        // A null context name throws NullPointerException, but only after the superclass
        // constructor has already run.
        Objects.requireNonNull(contextName);
        this.contextName = contextName;
    }

    public String getContextName() {
        return contextName;
    }
}
