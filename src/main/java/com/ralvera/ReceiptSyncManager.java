/*
 * Keeps delivery receipts that still need sending in a ReceiptStore and resends them over the XMPP
 * connection. sendReceipt hands a receipt to receiptQueue, whose operation is ResendFunction. A
 * successful send removes the receipt from the store by id, and a failed one adds it. The
 * constructor registers ReceiptsAdapter with the sync manager, and each XMPP sync resends every
 * stored receipt.
 */
package com.ralvera;

import static com.ralvera.CollectionUtils.transform;
import static com.ralvera.Futures.addCallback;

import com.ralvera.core.AbstractSyncAdapter;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableList;
import com.ralvera.core.connection.SyncManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>This class represents cache of receipts that failed to be sent. 
 * It holds information about delivery status ('received' or 'read' only) and then sends it 
 * to recipient's.</p>
 */
public class ReceiptSyncManager {
    final ReceiptStore receipts;

    static final Logger logger = LoggerFactory.getLogger(ReceiptSyncManager.class);
    private final ResendFunction resender = new ResendFunction();
    /**
     * Built around resender, the function that sends one receipt and updates the store from the
     * result.
     */
    private final OperationRegistry<Void, ListenableFuture<Void>, UnsentReceipt> receiptQueue =
                OperationRegistry.create(resender);
    private final WiperClientApi client;
    
    public ReceiptSyncManager(WiperClientApi client) {
        this.client = client;
        this.receipts = new ReceiptStore(client.getClientStore());

        // Registered at the end of the constructor, after receipts has been assigned, because
        // doSync reads it.
        client.getSyncManager().startSyncWithCallback(SyncManager.ResourceType.Xmpp, new ReceiptsAdapter());
    }
    
    public final void sendReceipt(String to, ChatMessage message) {
        // A new receipt is written to the store only if its send fails, in ResendFunction's
        // failure branch.
        receiptQueue.getOrStart(new UnsentReceipt(to, message));
    }

    final class ResendFunction implements Function<UnsentReceipt, ListenableFuture<Void>> {
        @Override
        public final ListenableFuture<Void> apply(final UnsentReceipt input) {
            final SendReceiptRequest request = UnsentReceipt.convertToSendReceipt(input);
            final ListenableFuture<Void> result = client.getXmppConnectionHandler().executeTask(request);

            addCallback(result, new FutureCallback<Void>() {
                @Override
                public final void onSuccess(Void result) {
                    logger.debug("successfully resent unsent receipt");
                    // Removal is by the receipt's id, which UnsentReceipt builds from the sender
                    // and the status.
                    receipts.removeReceipt(input.getID());
                }

                @Override
                public final void onFailure(Throwable t) {
                    logger.debug("failed to resend unsent receipt, t: ", t);
                    // kept for the next XMPP sync
                    receipts.addValue(input);
                }
            });

            return result;
        }
    }

    final class ReceiptsAdapter extends AbstractSyncAdapter {
        public ReceiptsAdapter() { 
            super(client.getCallbackExecutor());
        }

        @Override
        protected final ListenableFuture<Boolean> doSync() {
            // Copies the stored receipts first, because each resend's callback removes from or
            // adds to the same store while the sends run; the combined future is then mapped to
            // true.
            return Futures.transform(Futures.allAsList(transform(ImmutableList.copyOf(receipts), resender)), Functions.constant(true));
        }
        
        @Override
        public final String toString() {
            return "ReceiptsSyncAdapter";
        }
    }
}
