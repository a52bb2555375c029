// Stand-in for the maker's com.happy3w task.composer library, written from this project's callers.
package com.happy3w.task.composer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One annotated method: the inputs it takes and the outputs it gives.
 */
public class Task {
    private final Object target;
    private final Method method;
    private final List<String> inputs;
    private final List<String> outputs;
    private final boolean multiOutput;

    public Task(Object target, Method method, List<String> inputs, List<String> outputs, boolean multiOutput) {
        this.target = target;
        this.method = method;
        this.inputs = inputs;
        this.outputs = outputs;
        this.multiOutput = multiOutput;
    }

    public List<String> getInputs() {
        return inputs;
    }

    public List<String> getOutputs() {
        return outputs;
    }

    /**
     * Runs the method and gives its outputs keyed by name.
     */
    public Map<String, Object> run(Object[] args) {
        Object result;
        try {
            method.setAccessible(true);
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (!multiOutput) {
            return Collections.singletonMap(outputs.get(0), result);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> results = (Map<String, Object>) result;
        for (String output : outputs) {
            if (results == null || !results.containsKey(output)) {
                throw new IllegalStateException("Task " + method + " gave no output " + output);
            }
        }
        return results;
    }

    @Override
    public String toString() {
        return method.getDeclaringClass().getSimpleName() + "." + method.getName();
    }
}
