package com.ralvera;

import com.ralvera.core.SyncState;

public interface SyncStateObservable {
    void addListener(SyncState.StateListener listener);

    void removeListener(SyncState.StateListener listener);

    SyncState getState();
}
