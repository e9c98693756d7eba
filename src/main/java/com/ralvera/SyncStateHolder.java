package com.ralvera;

import com.ralvera.core.SyncState;

/**
 * Holds a sync state and tells its listeners about every change.
 */
public final class SyncStateHolder extends AbstractSyncStateNotifier {
    private volatile SyncState state = SyncState.Synchronized;

    @Override
    public SyncState getState() {
        return state;
    }

    public void setState(SyncState state) {
        this.state = state;
        notifyListeners(state);
    }
}
