package com.ralvera.core.storage;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.ralvera.Identifiable;
import com.ralvera.utils.observers.Observable;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory values kept by their ID in the order they were first put, also reachable by index.
 */
public class SimpleListStorage<K, V extends Identifiable<K>> implements Observable<SimpleListStorage<K, V>> {
    protected final Map<K, V> contents = new LinkedHashMap<>();
    private final ObservableSupport<SimpleListStorage<K, V>> observableSupport = ObservableSupport.of(this);

    public synchronized V get(K key) {
        return contents.get(key);
    }

    public synchronized V get(int index) {
        return Lists.newArrayList(contents.values()).get(index);
    }

    public synchronized int indexOf(V value) {
        return Lists.newArrayList(contents.values()).indexOf(value);
    }

    public synchronized boolean contains(K key) {
        return contents.containsKey(key);
    }

    public synchronized int size() {
        return contents.size();
    }

    public void put(V value) {
        put(Collections.singleton(value));
    }

    public void put(Iterable<? extends V> values) {
        synchronized (this) {
            for (V value : values) {
                contents.put(value.getID(), value);
            }
        }
        onContentChanged();
        notifyObservers();
    }

    public V remove(K key, boolean notifyObservers) {
        V removed;
        synchronized (this) {
            removed = contents.remove(key);
        }
        if (removed != null) {
            onContentChanged();
            if (notifyObservers) {
                notifyObservers();
            }
        }
        return removed;
    }

    public List<V> removeAll() {
        List<V> removed;
        synchronized (this) {
            removed = ImmutableList.copyOf(contents.values());
            contents.clear();
        }
        onContentChanged();
        notifyObservers();
        return removed;
    }

    /**
     * Called after each change of the contents, before the observers are notified.
     */
    protected void onContentChanged() {
    }

    @Override
    public void addObserver(Observer<? super SimpleListStorage<K, V>> observer) {
        observableSupport.addObserver(observer);
    }

    @Override
    public void removeObserver(Observer<? super SimpleListStorage<K, V>> observer) {
        observableSupport.removeObserver(observer);
    }

    @Override
    public void removeObservers() {
        observableSupport.removeObservers();
    }

    @Override
    public void notifyObservers() {
        observableSupport.notifyObservers();
    }

    @Override
    public int observersCount() {
        return observableSupport.observersCount();
    }
}
