/*
 * A SortedStore ordered by the natural ordering of its values, with its own observer list held in
 * an ObservableValue of this cache. Adding, removing and notifying observers all go through that
 * object, so observers receive the cache itself.
 */
package com.ralvera;

import com.google.common.collect.Ordering;

import java.util.List;
import com.ralvera.utils.observers.Observer;

public class OrderedCache<Key, T extends Identifiable<Key> & Comparable<T>> extends SortedStore<OrderedCache<Key, T>, Key, T> {
    private final Ordering<T> ordering = Ordering.natural();
    /**
     * Created in a field initializer with this, so it holds this instance from construction on.
     */
    private final ObservableValue<OrderedCache<Key, T>> observers = ObservableValue.of(this);

    @Override public boolean addObserver(Observer<? super OrderedCache<Key, T>> observer) {
        return observers.addObserver(observer);
    }

    @Override public final Ordering<T> ordering() {
        return ordering;
    }

    /**
     * Takes all current keys out through the superclass removeKeys and returns their values.
     */
    public List<T> removeAllValues() {
        return super.removeKeys(map.keySet());
    }

    @Override public void notifyObservers() {
        observers.notifyObservers();
    }

    @Override public boolean removeObserver(Observer<? super OrderedCache<Key, T>> observer) {
        return observers.removeObserver(observer);
    }
}
