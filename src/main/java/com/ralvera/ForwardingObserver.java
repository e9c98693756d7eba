package com.ralvera;

import com.google.common.util.concurrent.SettableFuture;
import com.ralvera.utils.observers.Observer;

/**
 * Waits on an observable: the first update it is given completes the future, and it stops observing.
 */
public abstract class ForwardingObserver<T extends Observable<T>> implements Observer<T> {
    public final SettableFuture<T> future = SettableFuture.create();
    private final Observable<T> source;

    protected ForwardingObserver(Observable<T> source) {
        this.source = Preconditions.checkNotNull(source);
        source.addObserver(this);
    }

    @Override
    public void handleUpdate(T context) {
        source.removeObserver(this);
        future.set(context);
    }
}
