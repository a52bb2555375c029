// Stand-in for the maker's com.happy3w task.composer library, written from this project's callers.
package com.happy3w.task.composer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Joins tasks by data name and computes an output from the given inputs, running only the tasks
 * that the output needs, each once.
 */
public class TaskComposer {
    private final List<Task> tasks;
    private final Map<String, Task> producers = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();
    private final Set<String> evaluating = new HashSet<>();

    private TaskComposer(List<Task> tasks) {
        this.tasks = tasks;
        for (Task task : tasks) {
            for (String output : task.getOutputs()) {
                Task other = producers.put(output, task);
                if (other != null) {
                    throw new IllegalArgumentException("Output " + output + " is given by both " + other + " and " + task);
                }
            }
        }
    }

    public static TaskComposer build(List<Task> tasks) {
        return new TaskComposer(tasks);
    }

    public List<DependItem> dependItemList() {
        List<DependItem> items = new ArrayList<>();
        for (Task task : tasks) {
            for (String input : task.getInputs()) {
                for (String output : task.getOutputs()) {
                    items.add(new DependItem(input, output, 1));
                }
            }
        }
        return items;
    }

    /**
     * Given inputs; a key given with a null value counts as given.
     */
    public TaskComposer withValues(Map<String, Object> inputs) {
        values.putAll(inputs);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T evaluate(String name) {
        if (values.containsKey(name)) {
            return (T) values.get(name);
        }
        Task task = producers.get(name);
        if (task == null) {
            throw new IllegalArgumentException("No task or input gives " + name);
        }
        if (!evaluating.add(name)) {
            throw new IllegalStateException("Task data " + name + " depends on itself");
        }
        Object[] args = new Object[task.getInputs().size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = evaluate(task.getInputs().get(i));
        }
        values.putAll(task.run(args));
        evaluating.remove(name);
        return (T) values.get(name);
    }
}
