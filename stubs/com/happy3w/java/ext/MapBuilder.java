// Stand-in for the maker's com.happy3w java.ext library, written from this project's callers.
package com.happy3w.java.ext;

import java.util.HashMap;
import java.util.Map;

/**
 * Chains values of different types into one map.
 */
public class MapBuilder<K> {
    private final Map<K, Object> map = new HashMap<>();

    public static <K> MapBuilder<K> of(K key, Object value) {
        return new MapBuilder<K>().and(key, value);
    }

    public MapBuilder<K> and(K key, Object value) {
        map.put(key, value);
        return this;
    }

    public Map<K, Object> build() {
        return map;
    }
}
