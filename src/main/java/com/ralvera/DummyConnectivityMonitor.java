package com.ralvera;

import com.ralvera.utils.observers.Observer;

/**
 * The connectivity a client has when its config names none: always connected, and it never
 * changes, so observers are kept but never told.
 */
public final class DummyConnectivityMonitor implements ConnectivityState {
    private final ObservableValue<ConnectivityState> observers = ObservableValue.<ConnectivityState>of(this);

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean addObserver(final Observer<? super ConnectivityState> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public boolean removeObserver(final Observer<? super ConnectivityState> observer) {
        return observers.removeObserver(observer);
    }
}
