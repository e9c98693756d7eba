/*
 * Exposes a current sync state, plus registration of listeners for changes to it.
 */
package com.ralvera.core;

public interface Syncable {

    void addSyncStateListener(SyncState.Listener listener);
    void removeSyncStateListener(SyncState.Listener listener);

    SyncState getSyncState();

}
