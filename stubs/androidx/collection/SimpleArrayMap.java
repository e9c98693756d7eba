package androidx.collection;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the androidx collection library's SimpleArrayMap (served only by Google's Maven,
 * not Maven Central): Play services 17 keeps its cache of connection error messages in one. The
 * members it calls, get and put, over a HashMap.
 */
public class SimpleArrayMap<K, V> {
    private final Map<K, V> map = new HashMap<K, V>();

    public V get(Object key) {
        return map.get(key);
    }

    public V put(K key, V value) {
        return map.put(key, value);
    }
}
