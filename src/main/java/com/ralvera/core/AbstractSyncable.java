/*
 * Holds sync state listeners for Syncable implementations and broadcasts state changes to them;
 * subclasses decide when to call onSyncStateChanged and which state they report.
 */
package com.ralvera.core;

import com.google.common.collect.Sets;

import java.util.Set;

public abstract class AbstractSyncable implements Syncable {

    private final Set<SyncState.Listener> listeners = Sets.newCopyOnWriteArraySet();

    @Override
    public void addSyncStateListener(final SyncState.Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeSyncStateListener(final SyncState.Listener listener) {
        listeners.remove(listener);
    }

    protected void onSyncStateChanged(final SyncState newSyncState) {
        for (SyncState.Listener listener : listeners) {
            // No exception handling here: a throwing listener stops the loop, and the exception
            // propagates to the caller.
            listener.onSyncStateChanged(newSyncState);
        }
    }

}
