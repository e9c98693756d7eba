/*
 * Sends contact conversation-status changes to the server and keeps each pending change in a
 * persisted set until the server accepts it. setStatus and ContactStatusOperationSupplier hand an
 * operation to the StatusSyncHandler registry. Its createOperation records and persists the
 * operation, then issues a SetContactStatus request, and its onSuccess drops the operation and
 * persists again. doSync replays every operation still in the set; it runs whenever a connectivity
 * update reports connected, and the adapter is also registered with the sync manager for the
 * WiperApi resource.
 */
package com.ralvera;

import com.ralvera.core.AbstractSyncAdapter;
import com.ralvera.utils.observers.Observer;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Functions;
import com.ralvera.client.contact.status.ConversationStatus;
import com.ralvera.core.connection.SyncManager;

final public class ContactStatusSyncAdapter extends AbstractSyncAdapter {
    public final WiperClientApi session;
    private final ContactStatusSet statusCache;
    final StatusSyncHandler syncHandler = new StatusSyncHandler();

    public ContactStatusSyncAdapter(final WiperClientApi session) {
        // The null check runs before getCallbackExecutor, so a null session fails here rather than
        // inside the superclass.
        super(Preconditions.checkNotNull(session).getCallbackExecutor());
        this.session = session;
        this.statusCache = new ContactStatusSet(session.getClientStore());

        this.session.getSyncManager().startSyncWithCallback(SyncManager.ResourceType.WiperApi, this);
        // Any update that reports connected resends everything pending; updates reporting a lost
        // connection are ignored.
        this.session.getConnectivityState().addObserver(new Observer<ConnectivityState>() {
            @Override
            public final void handleUpdate(final ConnectivityState state) {
                if (state.isConnected()) {
                    doSync();
                }
            }
        });
    }

    @Override
    protected final ListenableFuture<Boolean> doSync() {
        // Maps each stored operation through the handler's keyFunction to one future, then
        // combines them with allAsList and turns the combined result into true.
        Iterable<ListenableFuture<Void>> result = CollectionUtils.transform(statusCache, syncHandler.keyFunction);
        return Futures.transform(Futures.allAsList(result), Functions.constant(true));
    }

    /**
     * Sends the contact's new status to the server; the operation is stored until the server took
     * it (resent on every sync and on reconnect).
     */
    public final ListenableFuture<Void> setStatus(final AccountId contactId, final ConversationStatus status) {
        return syncHandler.getOrStart(new ContactStatusOperation(contactId.toLong(), status));
    }

    @Override
    public final String toString() {
        return "ContactStatusSyncAdapter";
    }

    /**
     * Registry of in-flight status requests, keyed by operations whose equality covers both the
     * contact id and the status.
     */
    final class StatusSyncHandler extends OperationRegistry<Void, ListenableFuture<Void>, ContactStatusOperation> {
        @Override
        protected final ListenableFuture<Void> createOperation(ContactStatusOperation contactStatusOperation) {
            ContactStatusSet statusSet = ContactStatusSyncAdapter.this.statusCache;
            // Added and persisted before the request is sent, so the change is still on record
            // after a restart until the server confirms it.
            statusSet.statuses.add(contactStatusOperation);
            statusSet.persist();
            // The server's result carries no data the adapter needs, so it is mapped to a null
            // Void.
            ListenableFuture<SetContactStatus.Result> setContactStatusFuture = ContactStatusSyncAdapter.this.session.getWiperApiConnection().executeRequest(
                    new SetContactStatus.Request(contactStatusOperation.contactID, contactStatusOperation.status));
            return Futures.transform(
                    setContactStatusFuture, GeneralUtils.nullVoidFunction());
        }

        @Override
        protected final void onSuccess(ContactStatusOperation contactStatusOperation, Void result) {
            // Only here is an operation taken out of the set, so a request that fails stays stored
            // and the next doSync sends it again.
            super.onSuccess(contactStatusOperation, result);
            ContactStatusSet statusSet = ContactStatusSyncAdapter.this.statusCache;
            statusSet.statuses.remove(contactStatusOperation);
            statusSet.persist();
        }
    }
}
