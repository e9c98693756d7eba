package com.ralvera;

import com.ralvera.core.SyncState;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the sync state listeners of a source; subclasses report their state through
 * notifyListeners.
 */
public abstract class AbstractSyncStateNotifier implements SyncStateObservable {
    private final Set<SyncState.StateListener> listeners = new CopyOnWriteArraySet<SyncState.StateListener>();

    @Override
    public void addListener(SyncState.StateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(SyncState.StateListener listener) {
        listeners.remove(listener);
    }

    protected final void notifyListeners(SyncState state) {
        for (SyncState.StateListener listener : listeners) {
            listener.onStateChanged(state);
        }
    }
}
