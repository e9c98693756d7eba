package com.ralvera;

import com.ralvera.utils.observers.Observer;

import java.util.concurrent.Executor;

/**
 * The client's view of the network state: answers from the device's monitor and tells its own
 * observers of each change on the client's executor; clear() drops them all.
 */
final class ConnectivityMonitorProxy implements ConnectivityState, Observer<ConnectivityState> {
    private final ConnectivityState delegate;
    private final Executor executor;
    private final ObservableValue<ConnectivityState> observable = ObservableValue.<ConnectivityState>of(this);

    ConnectivityMonitorProxy(ConnectivityState delegate, Executor executor) {
        this.delegate = Checks.checkNotNull(delegate);
        this.executor = Checks.checkNotNull(executor);
        delegate.addObserver(this);
    }

    @Override
    public boolean isConnected() {
        return delegate.isConnected();
    }

    @Override
    public boolean addObserver(Observer<? super ConnectivityState> observer) {
        return observable.addObserver(observer);
    }

    @Override
    public boolean removeObserver(Observer<? super ConnectivityState> observer) {
        return observable.removeObserver(observer);
    }

    @Override
    public void notifyObservers() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                observable.notifyObservers();
            }
        });
    }

    @Override
    public void handleUpdate(ConnectivityState state) {
        notifyObservers();
    }

    public void clear() {
        delegate.removeObserver(this);
        observable.clearObservers();
    }
}
