package com.ralvera;

/**
 * Specialized sparse map without autoboxing for long keys and generic values.
 * Iteration is ordered by key.
 */
public final class LongSparseArray<E> implements Cloneable {
    /** Holding place for deleted items **/
    public static final Object TOMBSTONE = new Object();

    /**
     * Keys sorted ascending in slots 0..count-1; values[i] belongs to keys[i]. Slots at or past
     * count are unused.
     */
    public long[] keys;
    public Object[] values;
    /**
     * Number of occupied slots, tombstoned ones included, so it can exceed size() until gc() runs.
     */
    public int count;
    /** Set to {@code true} when there are holes from deleted elements */
    public boolean dirty = false;

    public LongSparseArray() {
        this(10);
    }

    /**
     * A capacity of 0 shares the empty arrays; the first put then grows them.
     */
    public LongSparseArray(int initialCapacity) {
        if (initialCapacity == 0) {
            this.keys = ArrayHelpers.EMPTY_LONGS;
            this.values = ArrayHelpers.EMPTY_OBJECTS;
        } else {
            int n = ArrayHelpers.idealLongArraySize(initialCapacity);
            this.keys = new long[n];
            this.values = new Object[n];
        }
        this.count = 0;
    }

    @SuppressWarnings("unchecked")
    private LongSparseArray<E> copy() {
        LongSparseArray<E> clone = null;
        try {
            clone = (LongSparseArray<E>) super.clone();
            clone.keys = keys.clone();
            clone.values = values.clone();
        } catch (CloneNotSupportedException cnse) {
            /* ignore */
        }
        return clone;
    }

    /**
     * Removes the mapping from the specified key, if there was any.
     */
    public void delete(long key) {
        // Only the first count slots are searched, so stale keys past the end never match.
        int i = ArrayHelpers.binarySearch(this.keys, this.count, key);

        if (i >= 0) {
            // Tombstoning an already deleted slot is skipped, so dirty is not set again without
            // need.
            if (this.values[i] != TOMBSTONE) {
                this.values[i] = TOMBSTONE;
                this.dirty = true;
            }
        }
    }

    /**
     * Adds a mapping from the specified key to the specified value,
     * replacing the previous mapping from the specified key if there
     * was one.
     */
    public void put(long key, E value) {
        int i = ArrayHelpers.binarySearch(this.keys, this.count, key);

        if (i >= 0) {
            this.values[i] = value;
        } else {
            // Binary search returns the insertion point as its complement; ~ turns it back into an
            // index.
            i = ~i;

            // A tombstone at the insertion point is reused in place. Sorted order still holds
            // because that key lies between its neighbours.
            if (i < this.count && this.values[i] == TOMBSTONE) {
                this.keys[i] = key;
                this.values[i] = value;
                return;
            }

            // Compacting first may free enough room to avoid growing. It moves entries, so the old
            // index is no longer valid.
            if (this.dirty && this.count >= this.keys.length) {
                this.gc();

                // Search again because indices may have changed.
                i = ~ArrayHelpers.binarySearch(this.keys, this.count, key);
            }

            if (this.count >= this.keys.length) {
                // Grows to at least count + 1. The exact size is left to idealLongArraySize.
                int n = ArrayHelpers.idealLongArraySize(this.count + 1);

                long[] nkeys = new long[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
                System.arraycopy(this.values, 0, nvalues, 0, this.values.length);

                this.keys = nkeys;
                this.values = nvalues;
            }

            // Shifts the tail right one slot to open a gap at i, keeping keys sorted. For example,
            // count 3 and i 1 move 2 entries.
            if (this.count - i != 0) {
                System.arraycopy(this.keys, i, this.keys, i + 1, this.count - i);
                System.arraycopy(this.values, i, this.values, i + 1, this.count - i);
            }

            this.keys[i] = key;
            this.values[i] = value;
            this.count++;
        }
    }

    /**
     * Returns the number of key-value mappings that this LongSparseArray
     * currently stores.
     */
    public int size() {
        // Tombstones are dropped first, so the count covers live mappings only.
        if (this.dirty) {
            this.gc();
        }

        return this.count;
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the key from the <code>index</code>th key-value mapping that this
     * LongSparseArray stores.
     *
     * <p>The keys corresponding to indices in ascending order are guaranteed to
     * be in ascending order, e.g., <code>keyAt(0)</code> will return the
     * smallest key and <code>keyAt(size()-1)</code> will return the largest
     * key.</p>
     */
    public long keyAt(int index) {
        // Compacts first so that index counts live entries only, not deleted slots.
        if (this.dirty) {
            this.gc();
        }

        return this.keys[index];
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the value from the <code>index</code>th key-value mapping that this
     * LongSparseArray stores.
     *
     * <p>The values corresponding to indices in ascending order are guaranteed
     * to be associated with keys in ascending order, e.g.,
     * <code>valueAt(0)</code> will return the value associated with the
     * smallest key and <code>valueAt(size()-1)</code> will return the value
     * associated with the largest key.</p>
     */
    @SuppressWarnings("unchecked")
    public E valueAt(int index) {
        if (this.dirty) {
            this.gc();
        }

        return (E) this.values[index];
    }

    /**
     * Removes all key-value mappings from this LongSparseArray.
     */
    public void clear() {
        // Only used slots can hold references, so only those are nulled to release their values.
        int n = this.count;
        Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            values[i] = null;
        }

        this.count = 0;
        this.dirty = false;
    }

    /**
     * Compact data: remove holes from deleted items.
     */
    public void gc() {
        int n = this.count;
        int o = 0;
        long[] keys = this.keys;
        Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            Object val = values[i];

            if (val != TOMBSTONE) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }

                o++;
            }
        }

        this.dirty = false;
        this.count = o;
    }

    /**
     * Returns a copy of this LongSparseArray.
     */
    @Override
    public Object clone() {
        return this.copy();
    }

    @Override
    public String toString() {
        // size() compacts first, so the loop below never sees tombstones.
        if (this.size() <= 0) {
            return "{}";
        }

        StringBuilder sb = new StringBuilder(this.count * 28);
        sb.append('{');

        for (int i = 0; i < this.count; i++) {
            if (i > 0) {
                sb.append(", ");
            }

            long key = this.keyAt(i);
            sb.append(key);
            sb.append('=');

            Object value = this.valueAt(i);

            // Prints a placeholder where the array holds itself, to avoid endless recursion.
            if (value != this) {
                sb.append(value);
            } else {
                sb.append("(this Map)");
            }
        }

        sb.append('}');

        return sb.toString();
    }
}
