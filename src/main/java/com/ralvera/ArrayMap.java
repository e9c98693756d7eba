/*
 * Builds the key set, value collection and entry set views of a map whose entries sit in numbered
 * slots, each slot holding a key in column 0 and a value in column 1. Subclasses supply the
 * storage through the abstract hooks, and every view reads and writes that storage directly, so
 * changes made through a view or iterator show in the map and the reverse. Removal loops and
 * iterators rely on removeAt shifting later entries down one slot, and they step their positions
 * back after each removal.
 */
package com.ralvera;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class ArrayMap<K, V> {

    /**
     * Adds or replaces a mapping. EntrySetView.addAll uses it and counts additions by comparing
     * entryCount before and after.
     */
    protected abstract void put(K key, V value);

    /**
     * Number of occupied slots, so valid slot indexes run from 0 to entryCount() - 1.
     */
    protected abstract int entryCount();

    /**
     * Slot holding the key, or a negative number when the key is absent; callers test the result
     * with >= 0.
     */
    protected abstract int indexOfKey(Object key);

    /**
     * Reads one cell: column 0 is the key and column 1 the value of the entry at index. The
     * iterators pass their offset straight through as the column.
     */
    protected abstract Object colAt(int index, int column);

    /**
     * Stores a new value in the slot. Its result is what EntryIterator.setValue returns.
     */
    protected abstract V setValueAt(int index, V value);

    // --- views ---

    ValuesView valuesView;
    KeySetView keySetView;
    EntrySetView entrySetView;

    /**
     * Package-private, so only classes in this package can extend ArrayMap.
     */
    ArrayMap() {
    }

    /**
     * Live Set over column 0. Adding is unsupported because a key alone has no value, while
     * removals and clear go through to the backing storage.
     */
    final class KeySetView implements Set<K> {
        @Override
        public final boolean add(K object) {
            throw new UnsupportedOperationException();
        }

        @Override
        public final boolean addAll(Collection<? extends K> collection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public final void clear() {
            ArrayMap.this.clearEntries();
        }

        @Override
        public final boolean contains(Object object) {
            return ArrayMap.this.indexOfKey(object) >= 0;
        }

        @Override
        public final boolean containsAll(Collection<?> collection) {
            // Membership is checked through the getMap() view rather than indexOfKey, so the
            // answer follows that map's containsKey.
            Map<K, V> map = ArrayMap.this.getMap();
            for (Object key : collection) {
                if (!map.containsKey(key)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public final boolean equals(Object object) {
            return equalsSet(this, object);
        }

        @Override
        public final int hashCode() {
            // Sum of key hashes with null counted as 0, as the Set contract requires; for keys "a"
            // (hash 97) and null the result is 97.
            int result = 0;
            for (int i = ArrayMap.this.entryCount() - 1; i >= 0; i--) {
                Object key = ArrayMap.this.colAt(i, 0);
                result += (key == null ? 0 : key.hashCode());
            }
            return result;
        }

        @Override
        public final boolean isEmpty() {
            return ArrayMap.this.entryCount() == 0;
        }

        @Override
        public final Iterator<K> iterator() {
            // Offset 0 makes the iterator walk the key column.
            return new ArrayIterator<K>(0);
        }

        @Override
        public final boolean remove(Object object) {
            int index = ArrayMap.this.indexOfKey(object);
            if (index >= 0) {
                ArrayMap.this.removeAt(index);
                return true;
            }
            return false;
        }

        @Override
        public final boolean removeAll(Collection<?> collection) {
            // Removes through the getMap() view and reports a change by comparing sizes, so absent
            // or repeated keys in the collection do no harm.
            Map<K, V> map = ArrayMap.this.getMap();
            int initialSize = map.size();
            for (Object object : collection) {
                map.remove(object);
            }
            return initialSize != map.size();
        }

        @Override
        public final boolean retainAll(Collection<?> collection) {
            return retainAllKeys(ArrayMap.this.getMap(), collection);
        }

        @Override
        public final int size() {
            return ArrayMap.this.entryCount();
        }

        @Override
        public final Object[] toArray() {
            return ArrayMap.this.toObjectArray(0);
        }

        @Override
        public final <T> T[] toArray(T[] contents) {
            return ArrayMap.this.toTypedArray(contents, 0);
        }
    }

    /**
     * Live Collection over column 1. Values may repeat, so remove drops a single entry, the one
     * whose slot indexOfValue reports.
     */
    final class ValuesView implements Collection<V> {
        @Override
        public final boolean add(V object) {
            throw new UnsupportedOperationException();
        }

        @Override
        public final boolean addAll(Collection<? extends V> collection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public final void clear() {
            ArrayMap.this.clearEntries();
        }

        @Override
        public final boolean contains(Object object) {
            return ArrayMap.this.indexOfValue(object) >= 0;
        }

        @Override
        public final boolean containsAll(Collection<?> collection) {
            for (Object object : collection) {
                if (!contains(object)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public final boolean isEmpty() {
            return ArrayMap.this.entryCount() == 0;
        }

        @Override
        public final Iterator<V> iterator() {
            return new ArrayIterator<V>(1);
        }

        @Override
        public final boolean remove(Object object) {
            int index = ArrayMap.this.indexOfValue(object);
            if (index >= 0) {
                ArrayMap.this.removeAt(index);
                return true;
            }
            return false;
        }

        @Override
        public final boolean removeAll(Collection<?> collection) {
            // After removeAt(i) the next entry has moved into slot i, so i steps back to test it
            // and size shrinks. Example: for values [a, b, b, c] and the collection {b}, i=1
            // removes the first b, i returns to 1 and removes the second b, then c at slot 1
            // stays, leaving [a, c].
            int size = ArrayMap.this.entryCount();
            boolean result = false;
            for (int i = 0; i < size; i++) {
                if (collection.contains(ArrayMap.this.colAt(i, 1))) {
                    ArrayMap.this.removeAt(i);
                    i--;
                    size--;
                    result = true;
                }
            }
            return result;
        }

        @Override
        public final boolean retainAll(Collection<?> collection) {
            int size = ArrayMap.this.entryCount();
            boolean result = false;
            for (int i = 0; i < size; i++) {
                // Mirrors removeAll: each entry whose value is not in the collection is removed,
                // with the same step-back of i and size.
                if (!collection.contains(ArrayMap.this.colAt(i, 1))) {
                    ArrayMap.this.removeAt(i);
                    i--;
                    size--;
                    result = true;
                }
            }
            return result;
        }

        @Override
        public final int size() {
            return ArrayMap.this.entryCount();
        }

        @Override
        public final Object[] toArray() {
            return ArrayMap.this.toObjectArray(1);
        }

        @Override
        public final <T> T[] toArray(T[] contents) {
            return ArrayMap.this.toTypedArray(contents, 1);
        }
    }

    /**
     * Live Set of entries. Single add, remove, the bulk removals and toArray throw
     * UnsupportedOperationException, but addAll works by calling put for each entry.
     */
    final class EntrySetView implements Set<Map.Entry<K, V>> {
        @Override
        public final boolean add(Map.Entry<K, V> object) {
            throw new UnsupportedOperationException();
        }

        @Override
        public final boolean addAll(Collection<? extends Map.Entry<K, V>> collection) {
            // A change is detected only by growth in entryCount, so an addAll that only replaces
            // values of existing keys returns false even though it overwrote values.
            int oldSize = ArrayMap.this.entryCount();
            for (Map.Entry<K, V> entry : collection) {
                ArrayMap.this.put(entry.getKey(), entry.getValue());
            }
            return oldSize != ArrayMap.this.entryCount();
        }

        @Override
        public final void clear() {
            ArrayMap.this.clearEntries();
        }

        @Override
        public final boolean contains(Object object) {
            if (!(object instanceof Map.Entry)) {
                return false;
            }
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) object;
            // An entry counts as contained when its key is present and the value stored in that
            // slot equals its value under ArrayHelpers.equal. Any object that is not an entry
            // gives false.
            int index = ArrayMap.this.indexOfKey(entry.getKey());
            return index >= 0 ? ArrayHelpers.equal(ArrayMap.this.colAt(index, 1), entry.getValue()) : false;
        }

        @Override
        public final boolean containsAll(Collection<?> collection) {
            for (Object object : collection) {
                if (!contains(object)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public final boolean equals(Object object) {
            return equalsSet(this, object);
        }

        @Override
        public final int hashCode() {
            // Sum over entries of key hash XOR value hash, with nulls counted as 0, matching the
            // Map.Entry hash definition; a key hash of 3 with a value hash of 5 adds 6.
            int result = 0;
            for (int i = ArrayMap.this.entryCount() - 1; i >= 0; i--) {
                Object key = ArrayMap.this.colAt(i, 0);
                Object value = ArrayMap.this.colAt(i, 1);
                result += ((key == null ? 0 : key.hashCode()) ^
                           (value == null ? 0 : value.hashCode()));
            }
            return result;
        }

        @Override
        public final boolean isEmpty() {
            return ArrayMap.this.entryCount() == 0;
        }

        @Override
        public final Iterator<Map.Entry<K, V>> iterator() {
            // The entry iterator is itself the entry object it hands out.
            return new EntryIterator();
        }

        @Override
        public final boolean remove(Object object) {
            throw new UnsupportedOperationException();
        }

        @Override
        public final boolean removeAll(Collection<?> collection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public final boolean retainAll(Collection<?> collection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public final int size() {
            return ArrayMap.this.entryCount();
        }

        @Override
        public final Object[] toArray() {
            throw new UnsupportedOperationException();
        }

        @Override
        public final <T> T[] toArray(T[] array) {
            throw new UnsupportedOperationException();
        }
    }

    // --- Iterator ---

    final class EntryIterator implements Iterator<Map.Entry<K, V>>, Map.Entry<K, V> {
        /**
         * index is the slot of the current entry and is -1 before the first next(); end is the
         * last slot. next() returns this same object, so a returned entry reads whatever slot
         * index points at and stays valid only until the iterator moves. Its accessors throw
         * IllegalStateException while canRemove is false, that is, before next() or after
         * remove().
         */
        int index;
        int end;
        boolean canRemove = false;

        EntryIterator() {
            index = -1;
            end = ArrayMap.this.entryCount() - 1;
        }

        @Override
        public final boolean equals(Object object) {
            if (!canRemove) throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            if (!(object instanceof Map.Entry)) {
                return false;
            }
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) object;
            return ArrayHelpers.equal(entry.getKey(), ArrayMap.this.colAt(index, 0)) &&
                    ArrayHelpers.equal(entry.getValue(), ArrayMap.this.colAt(index, 1));
        }

        @Override
        public final K getKey() {
            if (!canRemove) throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            return (K) ArrayMap.this.colAt(index, 0);
        }

        @Override
        public final V getValue() {
            if (!canRemove) throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            return (V) ArrayMap.this.colAt(index, 1);
        }

        @Override
        public final boolean hasNext() {
            // With three entries end is 2, so hasNext is true while index is -1, 0 or 1, and
            // next() can be called three times.
            return index < end;
        }

        @Override
        public final int hashCode() {
            if (!canRemove) throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            Object key = ArrayMap.this.colAt(index, 0);
            Object value = ArrayMap.this.colAt(index, 1);
            return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
        }

        @Override
        public final Map.Entry<K, V> next() {
            // No new entry object is created: advancing index re-points the returned one, and
            // setting canRemove enables the accessors and remove().
            index++;
            canRemove = true;
            return this;
        }

        @Override
        public final void remove() {
            if (!canRemove) {
                throw new IllegalStateException();
            }
            // After removeAt the following entry sits in this slot, so index steps back to land on
            // it at the next next(), and end drops with the count. canRemove turns off, so a
            // second remove() or any accessor throws until next() is called again.
            ArrayMap.this.removeAt(index);
            index--;
            end--;
            canRemove = false;
        }

        @Override
        public final V setValue(V object) {
            if (!canRemove) throw new IllegalStateException("This container does not support retaining Map.Entry objects");
            // Writes straight into the backing slot through setValueAt.
            return ArrayMap.this.setValueAt(index, object);
        }

        @Override
        public final String toString() {
            // Goes through the checked accessors, so it throws the same IllegalStateException when
            // there is no current entry.
            return getKey() + "=" + getValue();
        }
    }

    /**
     * Iterates one column chosen by offset: 0 for keys, 1 for values. size is read once at
     * construction and is lowered only by this iterator's own remove, so entries added or removed
     * elsewhere during iteration are not accounted for.
     */
    final class ArrayIterator<T> implements Iterator<T> {
        final int offset;
        int cursor;
        boolean canRemove = false;
        int size;

        ArrayIterator(int offset) {
            this.offset = offset;
            this.size = ArrayMap.this.entryCount();
        }

        @Override
        public final boolean hasNext() {
            return cursor < size;
        }

        @Override
        public final T next() {
            // Reads the cell at cursor, then moves cursor on to the next slot.
            Object result = ArrayMap.this.colAt(cursor, offset);
            cursor++;
            canRemove = true;
            return (T) result;
        }

        @Override
        public final void remove() {
            if (!canRemove) {
                throw new IllegalStateException();
            }
            // cursor steps back first so that it names the element last returned; that slot is
            // removed and the next element shifts into it. Example: over [a, b, c], next() returns
            // a and leaves cursor at 1; remove() sets cursor to 0 and size to 2 and removes a, so
            // the next next() returns b from slot 0.
            cursor--;
            size--;
            canRemove = false;
            ArrayMap.this.removeAt(cursor);
        }
    }

    // --- misc ---

    protected abstract void clearEntries();

    /**
     * Removes the entry at the slot. The views and iterators assume that later entries then move
     * down one slot.
     */
    protected abstract void removeAt(int offset);

    /**
     * Slot of a matching value, or a negative number when none matches.
     */
    protected abstract int indexOfValue(Object value);

    /**
     * Copies the chosen column into contents when it is long enough, otherwise into a new array of
     * the same component type made by reflection. As in Collection.toArray(T[]), the slot just
     * after the last entry is set to null when the array is longer: 3 entries copied into a
     * length-5 array fill slots 0 to 2, set slot 3 to null and leave slot 4 as it was.
     */
    public final <T> T[] toTypedArray(T[] contents, int offset) {
        int objectsSize = entryCount();
        T[] result = contents.length >= objectsSize ? contents :
                (T[]) Array.newInstance(contents.getClass().getComponentType(), objectsSize);
        for (int i = 0; i < objectsSize; i++) {
            result[i] = (T) colAt(i, offset);
        }
        if (result.length > objectsSize) {
            result[objectsSize] = null;
        }
        return result;
    }

    /**
     * Returns a new Object array sized to the current entry count.
     */
    public final Object[] toObjectArray(int offset) {
        int objectsSize = entryCount();
        Object[] result = new Object[objectsSize];
        for (int i = 0; i < objectsSize; i++) {
            result[i] = colAt(i, offset);
        }
        return result;
    }

    /**
     * Map view that KeySetView uses for containsAll, removeAll and retainAll.
     */
    protected abstract Map<K, V> getMap();

    /**
     * Set equality as the Set contract defines it: both sets have the same size and lhs contains
     * every element of the other. containsAll may throw NullPointerException or ClassCastException
     * for elements lhs cannot hold, and either one is read as not equal.
     */
    public static <T> boolean equalsSet(Set<T> lhs, Object object) {
        if (lhs == object) {
            return true;
        } else if (object instanceof Set) {
            Set<?> s = (Set<?>) object;
            try {
                return lhs.size() == s.size() && lhs.containsAll(s);
            } catch (NullPointerException ex) {
                return false;
            } catch (ClassCastException ex) {
                return false;
            }
        }
        return false;
    }

    /**
     * Uses the key set's iterator to remove every key that is missing from the collection, then
     * reports whether the size changed.
     */
    public static <K, V> boolean retainAllKeys(Map<K, V> map, Collection<?> collection) {
        int oldSize = map.size();
        Iterator<K> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            if (!collection.contains(iterator.next())) {
                iterator.remove();
            }
        }
        return oldSize != map.size();
    }

}
