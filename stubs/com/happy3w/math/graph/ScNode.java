// Stand-in for the maker's com.happy3w math.graph library, written from this project's callers.
package com.happy3w.math.graph;

import java.util.List;
import java.util.stream.Stream;

/**
 * One strongly connected component: nodes that all reach one another.
 */
public class ScNode<NID, NV, EID, EV> {
    private final List<GraphNode<NID, NV, EID, EV>> nodes;

    public ScNode(List<GraphNode<NID, NV, EID, EV>> nodes) {
        this.nodes = nodes;
    }

    public List<GraphNode<NID, NV, EID, EV>> nodeList() {
        return nodes;
    }

    public Stream<GraphNode<NID, NV, EID, EV>> nodeStream() {
        return nodes.stream();
    }
}
