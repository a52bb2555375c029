// Stand-in for the maker's com.happy3w task.composer library, written from this project's callers.
package com.happy3w.task.composer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class AnnotationTaskDetector {
    /**
     * A class gives its static annotated methods; any other object its annotated instance methods.
     */
    public static List<Task> detectTasks(Object... sources) {
        List<Task> tasks = new ArrayList<>();
        for (Object source : sources) {
            boolean isClass = source instanceof Class;
            Class<?> type = isClass ? (Class<?>) source : source.getClass();
            for (Method method : type.getMethods()) {
                if (Modifier.isStatic(method.getModifiers()) != isClass) {
                    continue;
                }
                TaskData single = method.getAnnotation(TaskData.class);
                TaskDatas multi = method.getAnnotation(TaskDatas.class);
                if (single == null && multi == null) {
                    continue;
                }
                List<String> outputs = single != null
                        ? Arrays.asList(single.value())
                        : Arrays.stream(multi.value()).map(TaskData::value).collect(Collectors.toList());
                tasks.add(new Task(isClass ? null : source, method, inputsOf(method), outputs, single == null));
            }
        }
        return tasks;
    }

    private static List<String> inputsOf(Method method) {
        List<String> inputs = new ArrayList<>();
        for (Parameter parameter : method.getParameters()) {
            TaskData input = parameter.getAnnotation(TaskData.class);
            if (input == null) {
                throw new IllegalArgumentException("Parameter " + parameter.getName() + " of " + method + " has no @TaskData");
            }
            inputs.add(input.value());
        }
        return inputs;
    }
}
