// Stand-in for the maker's com.happy3w task.composer library, written from this project's callers.
package com.happy3w.task.composer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a method: the name of the output it gives. On a parameter: the name of the input it takes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface TaskData {
    String value();
}
