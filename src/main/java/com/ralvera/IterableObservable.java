package com.ralvera;

import com.google.common.collect.ImmutableList;
import com.ralvera.utils.observers.Observer;

import java.util.List;

/**
 * The list of some observables as one observable value: a change of any of them notifies this
 * value's observers with the whole list. {@link #clear()} stops watching them.
 */
public final class IterableObservable<T extends Observable<T>> extends ObservableValue<List<T>> implements Clearable {
    private final Observer<T> forwarder = new Observer<T>() {
        @Override
        public void handleUpdate(T changed) {
            notifyObservers();
        }
    };

    public IterableObservable(Iterable<? extends T> items) {
        super(ImmutableList.<T>copyOf(items));
        for (final T item : getValue()) {
            item.addObserver(forwarder);
        }
    }

    @Override
    public void clear() {
        for (final T item : getValue()) {
            item.removeObserver(forwarder);
        }
    }
}
