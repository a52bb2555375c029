// Stand-in for the maker's com.happy3w toolkits.utils library, written from this project's callers.
package com.happy3w.toolkits.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Chains keys of different types into one map.
 */
public class MapBuilder<V> {
    private final Map<Object, V> map = new HashMap<>();

    public static <V> MapBuilder<V> of(Object key, V value) {
        return new MapBuilder<V>().and(key, value);
    }

    public MapBuilder<V> and(Object key, V value) {
        map.put(key, value);
        return this;
    }

    public Map<Object, V> build() {
        return map;
    }
}
