// Stand-in for the maker's com.happy3w java.ext library, written from this project's callers.
package com.happy3w.java.ext;

public class Pair<K, V> {
    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
