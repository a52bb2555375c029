// Stand-in for the maker's com.happy3w task.composer library, written from this project's callers.
package com.happy3w.task.composer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method that gives several outputs, returned as a Map keyed by output name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TaskDatas {
    TaskData[] value();
}
