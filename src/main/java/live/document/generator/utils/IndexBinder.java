/*
 * Pairs each value with a running count, so a stream's items carry their position.
 */
package live.document.generator.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Numbers the items of one stream from 0: map(new IndexBinder<T>()::zip).
 */
public class IndexBinder<T> {
    /**
     * getAndIncrement gives each zip a distinct index even in a parallel stream, though the
     * indexes then follow call order, not encounter order.
     */
    private final AtomicInteger next = new AtomicInteger();

    public IndexItem<T> zip(T value) {
        return new IndexItem<>(next.getAndIncrement(), value);
    }

    public static class IndexItem<T> {
        private final int index;
        private final T value;

        public IndexItem(int index, T value) {
            this.index = index;
            this.value = value;
        }

        public int getIndex() {
            return index;
        }

        public T getValue() {
            return value;
        }
    }
}
