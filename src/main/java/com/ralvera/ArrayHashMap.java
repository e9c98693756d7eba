/*
 * A Map stored in the parallel arrays of ArrayMapBase: hashes has one slot per entry, and array
 * has two slots per entry at indices 2i and 2i+1. The entrySet, keySet and values views come from
 * one ArrayMap helper that this class creates lazily and keeps for the life of the map. Every hook
 * on that helper calls back into this map, so each view reads and writes the live arrays and has
 * no copy of its own. putAll grows the storage at most once and then inserts through put.
 */
package com.ralvera;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class ArrayHashMap<K, V> extends ArrayMapBase<K, V> implements Map<K, V> {

    /**
     * The view is created on the first call and cached on the helper, so later calls return the
     * same Set instance.
     */
    @Override public Set<Map.Entry<K, V>> entrySet() {
        ArrayMap<K, V> helper = getCollectionHelper();
        if (helper.entrySet == null) {
            helper.entrySet = helper.new EntrySet();
        }
        return helper.entrySet;
    }

    @Override public Set<K> keySet() {
        ArrayMap<K, V> helper = getCollectionHelper();
        if (helper.keySet == null) {
            helper.keySet = helper.new KeySet();
        }
        return helper.keySet;
    }

    @Override public void putAll(Map<? extends K, ? extends V> map) {
        // grow the backing arrays once before inserting the entries
        int required = size + map.size();
        if (hashes.length < required) {
            // allocArrays replaces hashes and array, so the old references must be saved first or
            // the existing entries would be lost.
            int[] oldHashes = hashes;
            Object[] oldArray = array;
            super.allocArrays(required);
            if (size > 0) {
                System.arraycopy(oldHashes, 0, hashes, 0, size);
                // Each entry takes two slots in array, so 3 entries copy 6 elements.
                System.arraycopy(oldArray, 0, array, 0, size << 1);
            }
            ArrayMapBase.freeArrays(oldHashes, oldArray, size);
        }
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            // put, not a raw copy, handles keys that are already present and places each new
            // entry.
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override public Collection<V> values() {
        ArrayMap<K, V> helper = getCollectionHelper();
        if (helper.values == null) {
            helper.values = helper.new ValuesCollection();
        }
        return helper.values;
    }

    ArrayMap<K, V> collectionHelper;

    private ArrayMap<K, V> getCollectionHelper() {
        if (collectionHelper == null) {
            // Anonymous ArrayMap whose overrides each forward to the enclosing map, tying every
            // view to this instance.
            collectionHelper = new ArrayMap<K, V>() {
                @Override protected final int getSize() { return ArrayHashMap.this.size; }

                @Override protected final int indexOfKey(Object object) {
                    return ArrayHashMap.this.indexOfKey(object);
                }

                @Override protected final int indexOfValue(Object object) {
                    return ArrayHashMap.this.indexOfValue(object);
                }

                @Override protected final Object colAt(int i, int j) {
                    // i selects the entry and j selects one of its two slots, so i=2, j=1 reads
                    // array[5].
                    return ArrayHashMap.this.array[(i << 1) + j];
                }

                @Override protected final V setValueAt(int object, V value) {
                    return ArrayHashMap.this.setValueAt(object, value);
                }

                @Override protected final void put(K object, V value) { ArrayHashMap.this.put(object, value); }

                @Override protected final void clearMap() { ArrayHashMap.this.clear(); }

                @Override protected final void removeAt(int i) { ArrayHashMap.this.removeAt(i); }

                @Override protected final Map<K, V> getMap() { return ArrayHashMap.this; }
            };
        }
        return collectionHelper;
    }
}
