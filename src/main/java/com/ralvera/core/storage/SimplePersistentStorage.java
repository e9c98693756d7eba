package com.ralvera.core.storage;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.GeneralUtils;
import com.ralvera.Identifiable;
import com.ralvera.core.storage.persister.AsyncPersister;
import com.ralvera.utils.observers.Observable;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Values kept in memory by their ID and mirrored into an optional persister; every change of the
 * contents calls onContentChanged and then notifies the observers.
 *
 * @param <T> the concrete storage, as its observers see it
 */
public abstract class SimplePersistentStorage<T, K, V extends Identifiable<K>> implements PersistentStorage, Observable<T>, Iterable<V> {
    protected final AsyncPersister<V> persister;
    protected final Map<K, V> contents = new LinkedHashMap<>();

    protected SimplePersistentStorage(AsyncPersister<V> persister) {
        this.persister = persister;
    }

    @Override
    public ListenableFuture<Void> restore() {
        if (persister == null) {
            return Futures.immediateFuture(GeneralUtils.nullVoid);
        }
        return Futures.transform(persister.restore(), new Function<Iterable<V>, Void>() {
            @Override
            public Void apply(Iterable<V> restored) {
                // Restored values go to memory only, not back to the persister.
                putInMemory(restored);
                return GeneralUtils.nullVoid;
            }
        });
    }

    @Override
    public ListenableFuture<Void> flush() {
        return persister == null ? Futures.immediateFuture(GeneralUtils.nullVoid) : persister.overwrite(getAll());
    }

    public synchronized V get(K key) {
        return contents.get(key);
    }

    public synchronized boolean isPresent(K key) {
        return contents.containsKey(key);
    }

    public boolean contains(K key) {
        return isPresent(key);
    }

    public synchronized int size() {
        return contents.size();
    }

    public synchronized List<V> getAll() {
        return ImmutableList.copyOf(contents.values());
    }

    /**
     * Iterates over a snapshot of the values.
     */
    @Override
    public Iterator<V> iterator() {
        return getAll().iterator();
    }

    public void put(V value) {
        put(Collections.singleton(value));
    }

    public void put(Iterable<? extends V> values) {
        if (persister != null) {
            persister.putUpdate(values);
        }
        putInMemory(values);
    }

    public void overwrite(Iterable<? extends V> values) {
        if (persister != null) {
            persister.overwrite(values);
        }
        synchronized (this) {
            contents.clear();
            for (V value : values) {
                contents.put(value.getID(), value);
            }
        }
        changed();
    }

    public V remove(K key) {
        List<V> removed = remove(Collections.singleton(key));
        return removed.isEmpty() ? null : removed.get(0);
    }

    public List<V> remove(Iterable<K> keys) {
        List<V> removed = Lists.newArrayList();
        synchronized (this) {
            for (K key : keys) {
                V value = contents.remove(key);
                if (value != null) {
                    removed.add(value);
                }
            }
        }
        if (!removed.isEmpty()) {
            if (persister != null) {
                persister.remove(removed);
            }
            changed();
        }
        return removed;
    }

    public List<V> removeItems(Iterable<? extends V> values) {
        List<K> keys = Lists.newArrayList();
        for (V value : values) {
            keys.add(value.getID());
        }
        return remove(keys);
    }

    protected void putInMemory(Iterable<? extends V> values) {
        synchronized (this) {
            for (V value : values) {
                contents.put(value.getID(), value);
            }
        }
        changed();
    }

    /**
     * Called after each change of the contents, before the observers are notified.
     */
    protected void onContentChanged() {
    }

    private void changed() {
        onContentChanged();
        notifyObservers();
    }
}
