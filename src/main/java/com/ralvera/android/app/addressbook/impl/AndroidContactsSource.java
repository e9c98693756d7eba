/*
 * Presents the device address book as a contact source that can be synced and observed. sync
 * submits the reader to the application's executor and keeps the most recent future as the pending
 * query. Sync state is set to Synchronizing on submission and to Synchronized when the read ends,
 * unless it was cancelled. Successful result lists are pushed to this source's observers. A change
 * reported by the reader starts a forced sync.
 */
package com.ralvera.android.app.addressbook.impl;

import android.content.Context;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.addressbook.ContactSource;
import com.ralvera.client.addressbook.UserContactData;
import com.ralvera.core.SyncState;
import com.ralvera.core.SyncState.Listener;
import com.ralvera.core.Syncable;
import com.ralvera.core.SyncableSupport;
import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.List;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ralvera.core.SyncState.Synchronized;
import static com.ralvera.core.SyncState.Synchronizing;

public class AndroidContactsSource extends ObservableSupport<List<AndroidContact>> implements ContactSource<AndroidContact>, Syncable {
    /**
     * A contact-data change forces a new read, which replaces a pending query that was not forced.
     */
    private class ReaderObserver implements Observer<AndroidContactsReader> {

        @Override
        public void handleUpdate(AndroidContactsReader updatedObject) {
            log.debug("Contacts updated...");
            sync(true);
        }
    }


    private class AddressBookReadCallback implements FutureCallback<List<AndroidContact>> {

        @Override
        public void onFailure(Throwable t) {
            if (t instanceof CancellationException) {
                log.warn("Previous fetch was aborted");
            } else {
                log.error("Failed due to ", t);
                syncableSupport.setSyncState(Synchronized);
            }
        }

        @Override
        public void onSuccess(List<AndroidContact> result) {
            log.debug("Fetching addressbook done! Fetched {} items", result.size());
            // Observers get the list before the state turns Synchronized.
            notifyObservers(result);
            syncableSupport.setSyncState(Synchronized);
        }

    }

    private static final Logger log = LoggerFactory.getLogger(AndroidContactsSource.class);

    private final SyncableSupport syncableSupport = new SyncableSupport();

    private final AndroidContactsReader androidContactsReader;

    private final AddressBookReadCallback callback = new AddressBookReadCallback();

    /**
     * Describe the most recent submission; sync compares a new request against them.
     */
    private ListenableFuture<List<AndroidContact>> pendingQuery;
    private boolean pendingQueryForced;

    public AndroidContactsSource(Context context, UserContactData userContactData) {
        androidContactsReader = new AndroidContactsReader(context, userContactData);
        androidContactsReader.addObserver(new ReaderObserver());
    }

    @Override
    public void notifyObservers() {
        CodeStyle.stub();
    }

    @Override
    public ListenableFuture<List<AndroidContact>> sync() {
        return sync(false);
    }

    /**
     * A request with a query still running reuses that query if the request is not forced or if
     * the running query was itself forced. Only a forced request over a non-forced pending query
     * cancels it, with interruption, and submits a new one.
     */
    public ListenableFuture<List<AndroidContact>> sync(boolean force) {
        if ((pendingQuery != null) && !pendingQuery.isDone()) {
            if (!force || pendingQueryForced) {
                return pendingQuery;
            } else {
                pendingQuery.cancel(true);
            }
        }

        log.debug("Fetching addressbook started...");

        WiperApplication application = WiperApplication.getInstance();
        pendingQueryForced = force;
        pendingQuery = application.executor.submit(androidContactsReader);
        // The state is set before the callback is attached, so a read that finishes immediately
        // still leaves Synchronized as the final state.
        syncableSupport.setSyncState(Synchronizing);

        Futures.addCallback(pendingQuery, callback);

        return pendingQuery;
    }

    @Override
    public void addSyncStateListener(Listener listener) {
        syncableSupport.addSyncStateListener(listener);
    }

    @Override
    public SyncState getSyncState() {
        return syncableSupport.getSyncState();
    }

    @Override
    public void removeSyncStateListener(Listener listener) {
        syncableSupport.removeSyncStateListener(listener);
    }

    /**
     * Lets callers set the state directly, outside the sync flow.
     */
    public void setSyncState(SyncState syncState) {
        syncableSupport.setSyncState(syncState);
    }

}
