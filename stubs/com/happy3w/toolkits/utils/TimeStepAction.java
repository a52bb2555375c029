// Stand-in for the maker's com.happy3w toolkits.utils library, written from this project's callers.
package com.happy3w.toolkits.utils;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Counts items and calls back with the count at most once every given milliseconds.
 */
public class TimeStepAction<T> {
    private final long millis;
    private final Consumer<Long> action;
    private final AtomicLong count = new AtomicLong();
    private final AtomicLong lastTime = new AtomicLong(System.currentTimeMillis());

    public TimeStepAction(long millis, Consumer<Long> action) {
        this.millis = millis;
        this.action = action;
    }

    public void increase(T item) {
        long current = count.incrementAndGet();
        long now = System.currentTimeMillis();
        long last = lastTime.get();
        if (now - last >= millis && lastTime.compareAndSet(last, now)) {
            action.accept(current);
        }
    }
}
