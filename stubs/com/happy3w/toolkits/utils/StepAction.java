// Stand-in for the maker's com.happy3w toolkits.utils library, written from this project's callers.
package com.happy3w.toolkits.utils;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

/**
 * Counts items and calls back with the count and the item on every step-th one.
 */
public class StepAction<T> {
    private final long step;
    private final BiConsumer<Long, T> action;
    private final AtomicLong count = new AtomicLong();

    public StepAction(long step, BiConsumer<Long, T> action) {
        this.step = step;
        this.action = action;
    }

    public void increase(T item) {
        long current = count.incrementAndGet();
        if (current % step == 0) {
            action.accept(current, item);
        }
    }
}
