// Stand-in for the maker's com.happy3w task.composer library, written from this project's callers.
package com.happy3w.task.composer;

/**
 * One edge of the task graph: the output "to" needs the data "from".
 */
public class DependItem {
    private final String from;
    private final String to;
    private final int weight;

    public DependItem(String from, String to, int weight) {
        this.from = from;
        this.to = to;
        this.weight = weight;
    }

    public String formatGraphItem() {
        return from + "," + to + "," + weight;
    }
}
