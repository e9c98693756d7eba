package com.ralvera.core.storage;

import com.google.common.collect.Lists;
import com.ralvera.Mergeable;
import com.ralvera.core.storage.persister.AsyncPersister;

import java.util.Collections;
import java.util.List;

/**
 * Sorted persistent storage whose updates merge into the stored value with the same ID.
 */
public abstract class PersistentUpdateListStorage<T, K, V extends Mergeable<K, V>> extends PersistentListStorage<T, K, V> {

    protected PersistentUpdateListStorage(AsyncPersister<V> persister) {
        super(persister);
    }

    public void putUpdate(V update) {
        putUpdates(Collections.singleton(update));
    }

    public synchronized void putUpdates(Iterable<? extends V> updates) {
        put(merge(this, updates));
    }

    /**
     * Each update merged into the stored value with its ID; an update with nothing stored is kept as it is.
     */
    static <K, V extends Mergeable<K, V>> List<V> merge(SimplePersistentStorage<?, K, V> storage, Iterable<? extends V> updates) {
        List<V> merged = Lists.newArrayList();
        for (V update : updates) {
            V existing = storage.get(update.getID());
            merged.add(existing == null ? update : existing.mergeUpdate(update));
        }
        return merged;
    }
}
