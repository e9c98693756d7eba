package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Functions;
import com.ralvera.core.connection.SyncManager;

/**
 * Pushes contact status changes to the server, persisting each until it is confirmed so it can be
 * resent.
 */
final public class ContactStatusSyncAdapter extends AbstractSyncAdapter {
    public final WiperClientApi session;
    private final ContactStatusSet statusCache;
    final StatusSyncHandler syncHandler = new StatusSyncHandler();

    public ContactStatusSyncAdapter(final WiperClientApi session) {
        super(Preconditions.checkNotNull(session).getExecutor());
        this.session = session;
        this.statusCache = new ContactStatusSet(session.getClientStore());

        // Besides the sync manager, every transition to connected triggers a resend of all pending
        // operations.
        this.session.getSyncManager().startSyncWithCallback(SyncManager.ResourceType.WiperApi, this);
        this.session.getConnectivityObservable().addObserver(new Observer<ConnectivityState>() {
            @Override
            public final void onChanged(final ConnectivityState state) {
                if (state.isConnected()) {
                    doSync();
                }
            }
        });
    }

    @Override
    protected final ListenableFuture<Boolean> doSync() {
        // Resends every cached operation; an empty cache yields an immediately successful sync.
        Iterable<ListenableFuture<Void>> result = CollectionUtils.transform(statusCache, syncHandler.keyFunction);
        return Futures.transform(Futures.allAsList(result), Functions.constant(true));
    }

    @Override
    public final String toString() {
        return "ContactStatusSyncAdapter";
    }

    final class StatusSyncHandler extends PendingOperations {
        @Override
        protected final ListenableFuture addStatus(Object key) {
            ContactStatusOperation contactStatusOperation = (ContactStatusOperation) key;
            ContactStatusSet statusSet = ContactStatusSyncAdapter.this.statusCache;
            statusSet.statuses.add(contactStatusOperation);
            statusSet.persist();
            ListenableFuture<CommandResult> setContactStatusFuture = ContactStatusSyncAdapter.this.session.getWiperApi().execute(
                    new SetContactStatus.Request(contactStatusOperation.contactID, contactStatusOperation.status));
            return Futures.transform(
                    setContactStatusFuture, GeneralUtils.nullVoidFunction());
        }

        @Override
        protected final void onSuccess(Object key, Object result) {
            ContactStatusOperation contactStatusOperation = (ContactStatusOperation) key;
            super.onSuccess(contactStatusOperation, (Void) result);
            ContactStatusSet statusSet = ContactStatusSyncAdapter.this.statusCache;
            statusSet.statuses.remove(contactStatusOperation);
            statusSet.persist();
        }
    }
}
