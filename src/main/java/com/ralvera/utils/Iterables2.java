package com.ralvera.utils;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Iterable helpers that Guava's Iterables lacks.
 */
public final class Iterables2 {
    private Iterables2() {
    }

    /**
     * The values grouped by the key the function gives each, keys and values in the order met.
     */
    public static <K, V> Map<K, List<V>> groupBy(Iterable<? extends V> values, Function<? super V, ? extends K> key) {
        Map<K, List<V>> groups = new LinkedHashMap<>();
        for (V value : values) {
            K k = key.apply(value);
            List<V> group = groups.get(k);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(k, group);
            }
            group.add(value);
        }
        return groups;
    }

    /**
     * Pairs the n-th key with the n-th value, as far as both go.
     */
    public static <K, V> Map<K, V> projection(Iterable<? extends K> keys, Iterable<? extends V> values) {
        Map<K, V> result = new LinkedHashMap<>();
        Iterator<? extends V> valueIterator = values.iterator();
        for (K k : keys) {
            if (!valueIterator.hasNext()) {
                break;
            }
            result.put(k, valueIterator.next());
        }
        return result;
    }
}
