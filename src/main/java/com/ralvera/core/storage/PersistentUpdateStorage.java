package com.ralvera.core.storage;

import com.google.common.collect.Lists;
import com.ralvera.Mergeable;
import com.ralvera.core.storage.persister.AsyncPersister;

import java.util.Collections;
import java.util.List;

/**
 * Persistent storage whose updates merge into the stored value with the same ID.
 */
public abstract class PersistentUpdateStorage<T, K, V extends Mergeable<K, V>> extends SimplePersistentStorage<T, K, V> {

    protected PersistentUpdateStorage(AsyncPersister<V> persister) {
        super(persister);
    }

    public void putUpdate(V update) {
        putUpdates(Collections.singleton(update));
    }

    public synchronized void putUpdates(Iterable<? extends V> updates) {
        put(PersistentUpdateListStorage.merge(this, updates));
    }
}
