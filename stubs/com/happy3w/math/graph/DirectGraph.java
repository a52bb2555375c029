// Stand-in for the maker's com.happy3w math.graph library, written from this project's callers.
package com.happy3w.math.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DirectGraph<NID, NV, EID, EV> {
    private final Map<NID, GraphNode<NID, NV, EID, EV>> nodes;

    public DirectGraph(int capacity) {
        nodes = new LinkedHashMap<>(Math.max(16, capacity));
    }

    /**
     * Adds the node; a node with the same id replaces the earlier one.
     */
    public void acceptNode(GraphNode<NID, NV, EID, EV> node) {
        nodes.put(node.getId(), node);
    }

    public GraphNode<NID, NV, EID, EV> node(NID id) {
        return nodes.get(id);
    }

    public Integer nodeCount() {
        return nodes.size();
    }

    /**
     * The strongly connected components, each after every component it reaches (Tarjan's order),
     * found without recursion. Edges to ids that are no node are passed over.
     */
    public Stream<ScNode<NID, NV, EID, EV>> scNodeStream() {
        Map<NID, Integer> index = new HashMap<>();
        Map<NID, Integer> lowLink = new HashMap<>();
        Deque<GraphNode<NID, NV, EID, EV>> stack = new ArrayDeque<>();
        Map<NID, Boolean> onStack = new HashMap<>();
        List<ScNode<NID, NV, EID, EV>> result = new ArrayList<>();
        Deque<Frame> calls = new ArrayDeque<>();

        for (GraphNode<NID, NV, EID, EV> start : nodes.values()) {
            if (index.containsKey(start.getId())) {
                continue;
            }
            calls.push(visit(start, index, lowLink, stack, onStack));
            while (!calls.isEmpty()) {
                Frame frame = calls.peek();
                NID id = frame.node.getId();
                if (frame.edges.hasNext()) {
                    GraphNode<NID, NV, EID, EV> next = nodes.get(frame.edges.next().getTo());
                    if (next == null) {
                        continue;
                    }
                    if (!index.containsKey(next.getId())) {
                        calls.push(visit(next, index, lowLink, stack, onStack));
                    } else if (onStack.getOrDefault(next.getId(), false)) {
                        lowLink.put(id, Math.min(lowLink.get(id), index.get(next.getId())));
                    }
                    continue;
                }
                calls.pop();
                if (lowLink.get(id).equals(index.get(id))) {
                    List<GraphNode<NID, NV, EID, EV>> members = new ArrayList<>();
                    GraphNode<NID, NV, EID, EV> member;
                    do {
                        member = stack.pop();
                        onStack.put(member.getId(), false);
                        members.add(member);
                    } while (member != frame.node);
                    result.add(new ScNode<>(members));
                }
                if (!calls.isEmpty()) {
                    NID parent = calls.peek().node.getId();
                    lowLink.put(parent, Math.min(lowLink.get(parent), lowLink.get(id)));
                }
            }
        }
        return result.stream();
    }

    private Frame visit(GraphNode<NID, NV, EID, EV> node, Map<NID, Integer> index, Map<NID, Integer> lowLink,
                        Deque<GraphNode<NID, NV, EID, EV>> stack, Map<NID, Boolean> onStack) {
        index.put(node.getId(), index.size());
        lowLink.put(node.getId(), index.get(node.getId()));
        stack.push(node);
        onStack.put(node.getId(), true);
        return new Frame(node, node.outcomeStream().collect(Collectors.toList()).iterator());
    }

    private class Frame {
        final GraphNode<NID, NV, EID, EV> node;
        final Iterator<GraphEdge<EID, EV, NID>> edges;

        Frame(GraphNode<NID, NV, EID, EV> node, Iterator<GraphEdge<EID, EV, NID>> edges) {
            this.node = node;
            this.edges = edges;
        }
    }
}
