/*
 * Runs a subclass-supplied synchronization one at a time and tracks its state for listeners. sync
 * takes syncResultLock and switches the state to Synchronizing. Only when that is a real change
 * does performSync start doSync, and SyncFinishedCallback is attached. Calls made while the state
 * is already Synchronizing get the stored future back. When the future completes, the callback
 * runs on callbackExecutor and moves the state to Synchronized or Failed, notifying listeners on
 * each actual change.
 */
package com.ralvera.core;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.SyncStateSource;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSyncAdapter implements SyncAdapter, SyncStateSource {

    private static final Logger log = LoggerFactory.getLogger(AbstractSyncAdapter.class);

    /**
     * Future of the sync in flight or of the last one started; it is written by performSync while
     * sync holds syncResultLock, and it is null until the first sync.
     */
    private ListenableFuture<Boolean> currentSyncResult;

    private final AtomicReference<SyncState> syncState = new AtomicReference<>(SyncState.Synchronized);
    private final CopyOnWriteArraySet<SyncState.Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Protected so subclasses can serialize their completion handling with sync, which holds this
     * lock around the state switch and performSync.
     */
    protected final ReentrantLock syncResultLock = new ReentrantLock();
    private final Executor callbackExecutor;

    public AbstractSyncAdapter(final Executor callbackExecutor) {
        this.callbackExecutor = Validate.notNull(callbackExecutor);
    }

    @Override
    public ListenableFuture<Boolean> sync() {
        syncResultLock.lock();

        try {
            // Example: from Synchronized or Failed this gives true and starts a new sync; from
            // Synchronizing it gives false, and the call joins the running one.
            boolean syncStateChanged = setSyncState(SyncState.Synchronizing);
            ListenableFuture<Boolean> result = performSync(syncStateChanged);

            if (syncStateChanged) {
                // Attached only for a sync that was just started, so each started sync gets one
                // callback that ends its Synchronizing state.
                Futures.addCallback(result, new SyncFinishedCallback(), callbackExecutor);
            }

            return result;
        } finally {
            syncResultLock.unlock();
        }
    }

    protected ListenableFuture<Boolean> performSync(final boolean syncStateChanged) {
        if (syncStateChanged) {
            currentSyncResult = doSync();
        }

        return currentSyncResult;
    }

    private boolean setSyncState(final SyncState syncState) {
        final SyncState oldSyncState = this.syncState.getAndSet(Validate.notNull(syncState));
        // Listeners hear only about real transitions; getAndSet makes the read and write atomic,
        // so two threads setting the same state notify only once.
        final boolean syncStateChanged = ObjectUtils.notEqual(oldSyncState, syncState);

        if (syncStateChanged) {
            notifySyncStateListeners(syncState);
        }

        return syncStateChanged;
    }

    @Override
    public SyncState getSyncState() {
        return syncState.get();
    }

    @Override
    public void addSyncStateListener(final SyncState.Listener listener) {
        listeners.add(Validate.notNull(listener));
    }

    @Override
    public void removeSyncStateListener(final SyncState.Listener listener) {
        listeners.remove(listener);
    }

    private void notifySyncStateListeners(final SyncState newSyncState) {
        for (SyncState.Listener listener : listeners) {
            try {
                listener.onSyncStateChanged(newSyncState);
            } catch (Exception ex) {
                log.warn("Something bad happened while invoking sync state listener " + listener, ex);
            }
        }
    }

    public Executor getCallbackExecutor() {
        return callbackExecutor;
    }

    /**
     * Child classes must override this for implementing actual synchronization process.
     * It is only started when the sync state switches to Synchronizing; while it runs,
     * further {@link #sync()} calls return the same result.
     *
     * @return Synchronization process result.
     */
    protected abstract ListenableFuture<Boolean> doSync();

    private class SyncFinishedCallback implements FutureCallback<Boolean> {

        @Override
        public void onSuccess(final Boolean result) {
            // A false result or a failure ends in Failed, so the next sync call starts a new sync.
            setSyncState(result ? SyncState.Synchronized : SyncState.Failed);
        }

        @Override
        public void onFailure(final Throwable t) {
            onSuccess(false);
        }
    }
}
