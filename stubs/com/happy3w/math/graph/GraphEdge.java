// Stand-in for the maker's com.happy3w math.graph library, written from this project's callers.
package com.happy3w.math.graph;

/**
 * A directed edge between two node ids.
 */
public class GraphEdge<EID, EV, NID> {
    private final EID id;
    private final NID from;
    private final NID to;
    private final EV value;

    public GraphEdge(EID id, NID from, NID to, EV value) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.value = value;
    }

    public EID getId() {
        return id;
    }

    public NID getFrom() {
        return from;
    }

    public NID getTo() {
        return to;
    }

    public EV getValue() {
        return value;
    }
}
