package com.ralvera;

import com.ralvera.core.SyncState;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds a sync state and tells its listeners about every change.
 */
public final class SyncStateHolder implements SyncStateObservable {
    private final Set<SyncState.StateListener> listeners = new CopyOnWriteArraySet<SyncState.StateListener>();
    private volatile SyncState state = SyncState.Synchronized;

    @Override
    public void addListener(SyncState.StateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(SyncState.StateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public SyncState getState() {
        return state;
    }

    public void setState(SyncState state) {
        this.state = state;
        for (SyncState.StateListener listener : listeners) {
            listener.onStateChanged(state);
        }
    }
}
