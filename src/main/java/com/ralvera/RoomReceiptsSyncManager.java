package com.ralvera;

import com.ralvera.core.AbstractSyncAdapter;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.utils.observers.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delivery receipts (received, read, played) of group-chat messages. A receipt is queued in the
 * persistent {@link #queue} before it is sent with the room_message set_status command; a receipt
 * that was sent leaves the queue, one that failed stays there and is sent again on the next sync
 * of the API connection.
 */
public final class RoomReceiptsSyncManager {
    static final Logger logger = LoggerFactory.getLogger(RoomReceiptsSyncManager.class);

    /** Receipts not yet confirmed by the server, kept in the client store. */
    public final ReceiptQueue queue;
    /** Sends one receipt; the same receipt in flight is not sent twice. */
    public final Sender sender;

    private final WiperClientApi client;

    public RoomReceiptsSyncManager(final WiperClientApi client) {
        this.client = Preconditions.checkNotNull(client);
        this.queue = new ReceiptQueue(client.getClientStore());
        this.sender = new Sender();

        client.getSyncManager().startSyncWithCallback(SyncManager.ResourceType.WiperApi, new ReceiptsAdapter());
    }

    /**
     * Queues the receipt and sends it; the result completes when the server confirmed it.
     */
    public final ListenableFuture<Void> send(final RoomReceipt receipt) {
        queue.addValue(receipt);
        return sender.send(receipt);
    }

    /** Sends the receipts; keyed by receipt id so a receipt in flight is reused. */
    public final class Sender {
        private final OperationRegistry<Void, ListenableFuture<Void>, RoomReceipt> operations =
                OperationRegistry.create(new SendFunction());

        public final ListenableFuture<Void> send(final RoomReceipt receipt) {
            return operations.getOrStart(receipt);
        }
    }

    final class SendFunction implements Function<RoomReceipt, ListenableFuture<Void>> {
        @Override
        public final ListenableFuture<Void> apply(final RoomReceipt receipt) {
            final SetStatus.SetStatusRequest request = new SetStatus.SetStatusRequest(
                    receipt.getRoomID(), receipt.getMessageID(), receipt.getStatus(), receipt.getTime());
            final ListenableFuture<Void> result = Futures.toVoid(client.getWiperApiConnection().executeRequest(request));

            Futures.addCallback(result, new FutureCallback<Void>() {
                @Override
                public final void onSuccess(final Void value) {
                    logger.debug("room receipt sent: {}", receipt);
                    queue.removeKey(receipt.getID());
                }

                @Override
                public final void onFailure(final Throwable t) {
                    // stays queued; the next sync sends it again
                    logger.debug("room receipt not sent: {}", receipt, t);
                }
            });
            return result;
        }
    }

    /** Sends every queued receipt again (a snapshot: confirmed receipts leave the queue meanwhile); succeeds when all were confirmed. */
    final class ReceiptsAdapter extends AbstractSyncAdapter {
        ReceiptsAdapter() {
            super(client.getCallbackExecutor());
        }

        @Override
        protected final ListenableFuture<Boolean> doSync() {
            return Futures.transform(
                    Futures.allAsList(CollectionUtils.transform(ImmutableList.copyOf(queue), new Function<RoomReceipt, ListenableFuture<Void>>() {
                        @Override
                        public final ListenableFuture<Void> apply(final RoomReceipt receipt) {
                            return sender.send(receipt);
                        }
                    })),
                    Functions.constant(Boolean.TRUE));
        }

        @Override
        public final String toString() {
            return "RoomReceiptsSyncAdapter";
        }
    }

    /** Persistent map of the unsent receipts by id. */
    public static final class ReceiptQueue extends AbstractPersistentMap<ReceiptQueue, String, RoomReceipt> {
        private final ObservableValue<ReceiptQueue> observers = ObservableValue.<ReceiptQueue>of(this);

        public ReceiptQueue(final ClientStore clientStore) {
            super(clientStore.getRoomReceipts());
            clientStore.registerListener(this);
        }

        @Override
        public final boolean addObserver(final Observer<? super ReceiptQueue> observer) {
            return observers.addObserver(observer);
        }

        @Override
        public final void notifyObservers() {
            observers.notifyObservers();
        }

        @Override
        public final boolean removeObserver(final Observer<? super ReceiptQueue> observer) {
            return observers.removeObserver(observer);
        }
    }
}
