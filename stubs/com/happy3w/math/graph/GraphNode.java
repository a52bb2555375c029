// Stand-in for the maker's com.happy3w math.graph library, written from this project's callers.
package com.happy3w.math.graph;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class GraphNode<NID, NV, EID, EV> {
    private final NID id;
    private NV value;
    private final List<GraphEdge<EID, EV, NID>> outcomes = new ArrayList<>();

    public GraphNode(NID id) {
        this.id = id;
    }

    public GraphNode<NID, NV, EID, EV> withValue(NV value) {
        this.value = value;
        return this;
    }

    public GraphNode<NID, NV, EID, EV> withOutcome(GraphEdge<EID, EV, NID> edge) {
        outcomes.add(edge);
        return this;
    }

    public NID getId() {
        return id;
    }

    public NV getValue() {
        return value;
    }

    public Stream<GraphEdge<EID, EV, NID>> outcomeStream() {
        return outcomes.stream();
    }
}
