package com.ralvera.core.storage;

import com.google.common.collect.Ordering;
import com.ralvera.Identifiable;
import com.ralvera.core.storage.persister.AsyncPersister;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Persistent storage that also keeps its values as a list in the order getOrdering gives.
 */
public abstract class PersistentListStorage<T, K, V extends Identifiable<K>> extends SimplePersistentStorage<T, K, V> {
    /**
     * Refilled in place on every change, so views over it stay live.
     */
    protected final List<V> contentsAsList = new CopyOnWriteArrayList<>();

    protected PersistentListStorage(AsyncPersister<V> persister) {
        super(persister);
    }

    protected abstract Ordering<V> getOrdering();

    public V get(int index) {
        synchronized (contentsAsList) {
            return contentsAsList.get(index);
        }
    }

    public int indexOf(K key) {
        V value = get(key);
        synchronized (contentsAsList) {
            return value == null ? -1 : contentsAsList.indexOf(value);
        }
    }

    @Override
    protected void onContentChanged() {
        List<V> sorted;
        synchronized (this) {
            sorted = getOrdering().sortedCopy(contents.values());
            synchronized (contentsAsList) {
                contentsAsList.clear();
                contentsAsList.addAll(sorted);
            }
        }
    }
}
