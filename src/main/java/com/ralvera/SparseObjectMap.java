package com.ralvera;

/**
 * Keys are kept sorted in keys[0..count). Deletion only marks a slot DELETED and sets garbage.
 * Methods that take an index or report size call gc() first, so indices are dense.
 */
@SuppressWarnings("unchecked")
public final class SparseObjectMap<E> implements Cloneable {
    public static final Object DELETED = new Object();

    public boolean garbage = false;
    public int[] keys;
    public Object[] values;
    public int count;

    public SparseObjectMap() {
        this(10);
    }

    /**
     * A capacity of 0 shares the empty arrays. Any other capacity is rounded by idealIntArraySize.
     */
    public SparseObjectMap(int capacity) {
        if (capacity == 0) {
            this.keys = ArrayHelpers.EMPTY_INTS;
            this.values = ArrayHelpers.EMPTY_OBJECTS;

        } else {
            capacity = ArrayHelpers.idealIntArraySize(capacity);
            this.keys = new int[capacity];
            this.values = new Object[capacity];
        }

        this.count = 0;
    }

    /**
     * The arrays are cloned, so later puts or deletes on either map leave the other untouched. The
     * stored values themselves are shared.
     */
    public final SparseObjectMap<E> copy() {
        SparseObjectMap<E> clone = null;
        try {
            clone = (SparseObjectMap<E>) super.clone();
            clone.keys = this.keys.clone();
            clone.values = this.values.clone();
        } catch (CloneNotSupportedException ignored) { /* ignored */ }
        return clone;
    }

    /**
     * Does not compact. DELETED slots report as absent.
     */
    public final E get(int key, E valueIfKeyNotFound) {
        int i = ArrayHelpers.binarySearch(keys, count, key);

        if (i < 0 || values[i] == DELETED) {
            return valueIfKeyNotFound;
        } else {
            return (E) values[i];
        }
    }

    /**
     * Takes a raw array index, not a key. Get it from indexOfKey, which compacts before searching.
     */
    public final void delete(int index) {
        if (values[index] != DELETED) {
            values[index] = DELETED;
            garbage = true;
        }
    }

    public final int keyAt(int index) {
        if (garbage) { gc(); }
        return keys[index];
    }

    /**
     * An existing key is overwritten in place.
     */
    public final void put(int key, E value) {
        int i = ArrayHelpers.binarySearch(keys, count, key);

        if (i >= 0) {
            values[i] = value;
        } else {
            i = ~i;

            // Reusing a deleted slot at the insertion point keeps the order: the key before it is
            // smaller and the deleted key was larger.
            if (i < count && values[i] == DELETED) {
                keys[i] = key;
                values[i] = value;

            } else {
                // Compacts only when full, so deleted slots are reclaimed before the arrays grow.
                if (garbage && count >= keys.length) {
                    gc();

                    // Search again because indices may have changed.
                    i = ~ArrayHelpers.binarySearch(keys, count, key);
                }

                if (count >= keys.length) {
                    int n = ArrayHelpers.idealIntArraySize(count + 1);

                    int[] nkeys = new int[n];
                    Object[] nvalues = new Object[n];

                    System.arraycopy(keys, 0, nkeys, 0, keys.length);
                    System.arraycopy(values, 0, nvalues, 0, values.length);

                    keys = nkeys;
                    values = nvalues;
                }

                // Shifts the tail right by one to open slot i. Keys [2,5,9] with 7 put: i=2, 9
                // moves to index 3, giving [2,5,7,9].
                if (count - i != 0) {
                    System.arraycopy(keys, i, keys, i + 1, count - i);
                    System.arraycopy(values, i, values, i + 1, count - i);
                }

                keys[i] = key;
                values[i] = value;
                count++;
            }
        }
    }

    public final int size() {
        if (garbage) { gc(); }
        return count;
    }

    public final E valueAt(int index) {
        if (garbage) { gc(); }
        return (E) values[index];
    }

    @Override
    public final Object clone() {
        return copy();
    }

    public final int indexOfKey(int key) {
        if (garbage) { gc(); }
        return ArrayHelpers.binarySearch(keys, count, key);
    }

    /**
     * Removes all key-value mappings from this map.
     */
    public final void clear() {
        // Nulls the values so they can be collected. Keys are left in place, since count bounds
        // every lookup.
        int n = count;
        Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            values[i] = null;
        }

        count = 0;
        garbage = false;
    }

    /**
     * Gets rid of any garbage that may be left in the array.
     */
    public final void gc() {
        // Slides live entries down in order and nulls each vacated value slot.
        int n = count;
        int o = 0;
        int[] keys = this.keys;
        Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            Object val = values[i];

            if (val != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }

                o++;
            }
        }

        garbage = false;
        count = o;
    }

    /**
     * Returns a string representation of this map.
     *
     * <p>The string is formatted as follows:
     * <ul>
     *     <li>{ (open curly brace)</li>
     *     <li>a series of key-value pairs (see below)</li>
     *     <li>} (close curly brace)</li>
     * </ul>
     *
     * <p>Each key-value pair is formatted as follows:
     * <ul>
     *     <li>the key (integer) associated with the value</li>
     *     <li>= (equals sign)</li>
     *     <li>the value associated with the key</li>
     * </ul>
     *
     * <p>Separate key-value pairs are delimited by ", " (comma followed by
     * space). If there are no mappings, the string is "{}" (open curly brace
     * followed by close curly brace).
     *
     * @return a string representation of this Map
     */
    @Override
    public final String toString() {
        // size() compacts first, so the loop's keyAt and valueAt calls see dense indices.
        if (size() <= 0) {
            return "{}";
        }

        StringBuilder buffer = new StringBuilder(count * 28);
        buffer.append('{');

        for (int i=0; i<count; i++) {
            if (i > 0) {
                buffer.append(", ");
            }

            int key = keyAt(i);
            buffer.append(key);
            buffer.append('=');

            E value = valueAt(i);
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }

        buffer.append('}');
        return buffer.toString();
    }
}
