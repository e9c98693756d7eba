/*
 * Sends screenshot push notifications to recipients as a sync adapter. At construction it starts
 * syncing the WiperApi resource, and it syncs again each time connectivity reports connected.
 * doSync runs every recipient in the recipient set through the sender registry, and it succeeds
 * with true only when all of those operations succeed. For each recipient, the sender records the
 * id in the recipient set, which persists it, then sends the push request, and removes the id once
 * the send succeeds.
 */
package com.ralvera;

import com.google.common.base.Functions;
import com.google.common.base.Supplier;
import com.ralvera.core.AbstractSyncAdapter;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.type.PushNotificationKey;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.collect.Iterables;
import com.ralvera.utils.observers.Observer;
import com.google.common.util.concurrent.Futures;

public final class ScreenshotNotifier extends AbstractSyncAdapter {

    /**
     * Each get() builds a ScreenshotRecipientSet from the session's component.
     */
    private final Supplier<ScreenshotRecipientSet> recipientsSupplier = new RecipientSupplier();
    public final ClientContext session;

    public ScreenshotNotifier(ClientContext clientContext) {
        // The adapter's callbacks run on the client's callback executor.
        super(clientContext.getCallbackExecutor());
        this.session = Checks.notNull(clientContext);

        session.getSyncManager().startSyncWithCallback(SyncManager.ResourceType.WiperApi, this);
        session.getConnectivityState().addObserver(new Observer<ConnectivityState>() {
            @Override
            public final void handleUpdate(ConnectivityState object) {
                // Only updates that report a connection trigger a sync; the returned future is not
                // kept or checked.
                if (object.isConnected()) {
                    doSync();
                }
            }
        });
    }

    @Override
    protected final ListenableFuture<Boolean> doSync() {
        // Each recipient becomes the sender's future through keyFunction. allAsList fails as soon
        // as any future fails, and the result is mapped to true. With no recipients the list is
        // empty, so the sync succeeds at once with true.
        return Futures.transform(
            Futures.allAsList( Iterables.transform(getRecipients(), sender.keyFunction) ),
            Functions.constant(Boolean.valueOf(true))
        );
    }

    @Override
    public final String toString() {
        return "ScreenshotNotifier";
    }

    private ScreenshotRecipientSet getRecipients() {
        return recipientsSupplier.get();
    }

    /**
     * Shared with ScreenshotNotifierTask through getOrStart, so a sync and a task work through the
     * same operation registry.
     */
    final ScreenshotRecipientSender sender = new ScreenshotRecipientSender();

    final class ScreenshotRecipientSender extends OperationRegistry<SendPushNotification.Result, ListenableFuture<SendPushNotification.Result>, AccountId> {

        @Override
        protected final ListenableFuture<SendPushNotification.Result> createOperation(AccountId recipient) {
            // The recipient is recorded, and the set persisted, before the request goes out, so a
            // send that fails or never returns leaves the id in the saved set.
            getRecipients().addRecipient(recipient);
            return session.getWiperApiConnection().executeRequest(
                    SendPushNotification.Request.with(PushNotificationKey.SCREENSHOT_NOTIFICATION, recipient)
            );
        }

        @Override
        protected final void onSuccess(AccountId id, SendPushNotification.Result success) {
            // The base registry handles the result first; only after that is the id dropped from
            // the saved recipients.
            super.onSuccess(id, success);
            getRecipients().removeRecipient(id);
        }
    }

    final class RecipientSupplier implements Supplier<ScreenshotRecipientSet> {
        @Override
        public final ScreenshotRecipientSet get() {
            return new ScreenshotRecipientSet( session.getComponent() );
        }
    }
}
