/*
 * Delivers read receipts over the XMPP connection and keeps the ones that fail for a later
 * attempt. send turns the receipt into a request and runs it at once; on success the receipt's ID
 * is removed from storage, and on failure the receipt is saved with putUpdate. The sync adapter
 * registered for the Xmpp resource replays every stored receipt through the same function on each
 * sync, so the storage works as a retry queue.
 */
package com.ralvera.client.chat.impl.delivery;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.WiperClientContext;
import com.ralvera.client.chat.UnsentReadReceipt;
import com.ralvera.client.chat.UnsentReadReceiptsStorage;
import com.ralvera.core.AbstractSyncAdapter;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.struct.TChatMessage;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class representing delivery policy for delivering UReadReceipt stanzas
 */

public class ReadReceiptDeliveryHandler {

    private static final Logger log = LoggerFactory.getLogger(ReadReceiptDeliveryHandler.class);
    private final WiperClientContext context;
    private final UnsentReadReceiptsStorage storage;

    public ReadReceiptDeliveryHandler(WiperClientContext wiperClientContext) {
        this.context = wiperClientContext;
        // context and storage are set before the adapter is registered, because the adapter's
        // constructor reads context and its sync reads storage.
        this.storage = new UnsentReadReceiptsStorage(wiperClientContext.getCache());

        wiperClientContext.getSyncManager().addSyncAdapter(SyncManager.ResourceType.Xmpp, new ReadReceiptsSyncAdapter());
    }

    /**
     * Send readReceipt or stores it and will try to send later
     * @param opponentJID - opponent with which there was conversation
     * @param message - last message that was read from opponent chat
     */
    public void send(final String opponentJID, final TChatMessage message) {
        sendReadReceipts.apply(new UnsentReadReceipt(opponentJID, message));
    }

    /**
     * Declared after send, but field initializers run before the constructor body, so this is
     * ready before the sync adapter is registered.
     */
    private final SendReadReceipts sendReadReceipts = new SendReadReceipts();

    private class SendReadReceipts implements Function<UnsentReadReceipt, ListenableFuture<Void>> {

        @Nullable
        @Override
        public ListenableFuture<Void> apply(final UnsentReadReceipt input) {
            ListenableFuture<Void> result = context.getXmppConnection()
                .executeRequest(UnsentReadReceipt.convertToSendReadReceipt(input));

            Futures.addCallback(result, new FutureCallback<Void>() {

                @Override
                public void onSuccess(Void result) {
                    log.debug("successfully resent unsent readReceipt");
                    // A receipt that succeeds on its first attempt through send was never stored,
                    // so only receipts resent from storage actually leave it here.
                    storage.remove(input.getID());
                }

                @Override
                public void onFailure(Throwable t) {
                    log.debug("failed to resend unsent readReceipt, t: ", t);
                    // we'll try to send it next time we sync
                    storage.putUpdate(input);
                }
            });

            return result;

        }
    }

    private class ReadReceiptsSyncAdapter extends AbstractSyncAdapter {

        public ReadReceiptsSyncAdapter() {
            super(context.getCallbackExecutor());
        }

        @Override
        protected ListenableFuture<Boolean> doSync() {
            // Each stored receipt is sent again as allAsList iterates the lazy view. The sync
            // reports true once all succeed, and its future fails if any one fails, while each
            // failed receipt is saved again through putUpdate.
            Iterable<ListenableFuture<Void>> resendOperations = Iterables.transform(storage, sendReadReceipts);
            return Futures.transform(Futures.allAsList(resendOperations), Functions.constant(true));
        }
    }

}
