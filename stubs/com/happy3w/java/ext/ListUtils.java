// Stand-in for the maker's com.happy3w java.ext library, written from this project's callers.
package com.happy3w.java.ext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ListUtils {
    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    public static <T, R> List<R> map(Collection<T> items, Function<T, R> mapper) {
        return items.stream().map(mapper).collect(Collectors.toList());
    }

    /**
     * A mutable map of the items by key; a later item with the same key replaces an earlier one.
     */
    public static <K, T> Map<K, T> toMap(Collection<T> items, Function<T, K> keyGetter) {
        Map<K, T> result = new HashMap<>();
        for (T item : items) {
            result.put(keyGetter.apply(item), item);
        }
        return result;
    }
}
