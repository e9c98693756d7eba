/*
 * Represents a whisper conversation: a chat whose messages carry an expiry time and can be wiped
 * on the server. History is fetched backwards through whisper-history requests and routed through
 * a message consumer into the base chat's handling. removeExpiredMessages compares stored messages
 * with server time and hands the ID of an expired message, found by searching from the end, to the
 * message storage. Wiping sends a wipe request up to a message ID. Once the server confirms, it
 * clears local borders, messages and pending deliveries.
 */
package com.ralvera.client.chat.impl.whisper;

import com.ralvera.Anchor;
import com.ralvera.GeneralUtils;
import com.ralvera.Timestamp;
import com.ralvera.FlakeId;
import com.ralvera.AccountId;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.WiperClientContext;
import com.ralvera.client.attachment.Attachments;
import com.ralvera.client.chat.impl.AbstractChat;
import com.ralvera.client.chat.impl.FetchedMessagesConsumer;
import com.ralvera.client.chat.impl.delivery.ReadReceiptDeliveryHandler;
import com.ralvera.client.contact.ContactsController;
import com.ralvera.client.media.storage.MediaStorage;
import com.ralvera.core.AbstractFetchable;
import com.ralvera.core.protocol.request.chathistory.SelectChatHistory;
import com.ralvera.core.protocol.request.whisper.SelectWhisperHistory;
import com.ralvera.core.protocol.request.whisper.Wipe;
import com.ralvera.core.struct.TChatMessage;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class WhisperChat extends AbstractChat {
    /**
     * Together with the unit below, this describes a one-minute period.
     */
    private static final long REMOVE_EXPIRED_INTERVAL = 1;
    private static final TimeUnit REMOVE_EXPIRED_TIME_UNIT = TimeUnit.MINUTES;
    
    /**
     * Runnable wrapper, so removeExpiredMessages can be handed to code that takes a task.
     */
    private final Runnable removeExpiredMessagesTask = new RemoveExpiredMessageTask();
    private final FetchedMessagesConsumer messagesConsumer = new FetchedMessagesConsumer() {
        @Override
        protected void consume(List<TChatMessage> messages) {
            WhisperChat.this.handleMessages(messages);
        }
    };
    
    public WhisperChat(WiperClientContext clientContext, Attachments attachments, ContactsController contactsController, MediaStorage mediaStorage,
            ReadReceiptDeliveryHandler readReceiptDeliveryHandler, AccountId opponentID, String opponentJID, AccountId myID) {
        super(clientContext, attachments, contactsController, mediaStorage, readReceiptDeliveryHandler, myID, opponentID, opponentJID);
    }

    @Override
    public boolean isWhisper() {
        return true;
    }
    
    public void removeExpiredMessages() {
        // Expiry is judged against server time taken from the context, not against the device
        // clock.
        Timestamp currentServerTime = Timestamp.ofMillis(getContext().getServerTimeSupplier().get());
        LastExpiredMessageFinder finder = new LastExpiredMessageFinder(currentServerTime);
        // Walks storage from its last element backward. If no message has expired, the finder's
        // result stays null and nothing is removed.
        chatMessageStorage.reverseForeach(finder);
        
        FlakeId lastExpiredMessageID = finder.getResult();
        
        if (lastExpiredMessageID != null) {
            chatMessageStorage.remove(lastExpiredMessageID);
        }
    }

    @Override
    public ListenableFuture<Void> wipe() {
        ListenableFuture<Void> future;
        
        if (chatMessageStorage.size() > 0) {
            // Uses the ID of the message at index size-1 as the boundary for the server wipe.
            TChatMessage lastMessage = chatMessageStorage.get(chatMessageStorage.size() - 1);
            future = wipe(lastMessage.getID());
        }
        else if (deliveryHandler.size() > 0) {
            // Just wipe undelivered messages locally and notify UI that chat was wiped 
            notifyChatWiped(true);
            deliveryHandler.removeAll();

            // Nothing was sent to the server on this path, so the returned future is already
            // complete.
            future = Futures.immediateFuture(GeneralUtils.nullVoid);
        }
        else {
            // Empty chat with nothing pending: the wipe succeeds at once with no effect.
            future = Futures.immediateFuture(GeneralUtils.nullVoid);
        }

        return future;
    }
    
    @Override
    public ListenableFuture<Void> wipe(final FlakeId lastID) {
        // Sends the boundary message ID together with the opponent's AccountId, so the opponent ID
        // must hold its account side.
        ListenableFuture<Wipe.Result> wiped = getContext().getWiperApiConnection().executeRequest(new Wipe.Request(lastID, opponentID.left.get()));
        
        // Local cleanup runs on the callback executor only after the server request succeeds. If
        // the request fails, the returned future fails, and local messages, borders and pending
        // deliveries stay as they were.
        return Futures.transform(wiped, new Function<Wipe.Result, Void>() {
            @Override
            public Void apply(Wipe.Result input) {
                // Order of cleanup: observers hear of the wipe first. Then borders are reset,
                // stored messages up to lastID are wiped, and pending deliveries are cleared.
                notifyChatWiped(true, lastID);
                resetBorders();
                wipeMessages(lastID);
                deliveryHandler.removeAll();
                
                return GeneralUtils.nullVoid;
            }
        }, getContext().getCallbackExecutor());
    }
    
    /**
     * As in a usual chat, only older history is loaded; fetchNewer resolves immediately without a
     * request.
     */
    @Override
    public boolean canFetchNewer() {
        return false;
    }

    @Override
    public ListenableFuture<Void> fetchNewer() {
        return Futures.immediateFuture(GeneralUtils.nullVoid); // Always fetch older messages
    }

    @Override
    protected ListenableFuture<? extends AbstractFetchable.BorderedResult> fetch(Anchor anchor, int olderCount, int newerCount) {
        SelectWhisperHistory.Request request = new SelectWhisperHistory.Request();
        
        // The whisper request carries the generic chat-history command type.
        SelectChatHistory.Command command = request.getCommand();
        command.setAnchor(anchor);
        command.setOlderCount(olderCount);
        command.setNewerCount(newerCount);
        command.setPartnerID(opponentID.left.get());

        return Futures.transform(
            getContext().getWiperApiConnection().executeRequest(request),
            messagesConsumer,
            getContext().getCallbackExecutor()
        );
    }

    /**
     * Predicate for reverseForeach that keeps its result between calls, so each search needs a new
     * instance.
     */
    private static class LastExpiredMessageFinder implements Predicate<TChatMessage> {
        private FlakeId result;
        private final Timestamp checkTime;
        
        @Override
        public boolean apply(TChatMessage input) {
            boolean keepSearching;
            
            // Records the first message that GeneralUtils.lessThan reports as expiring before
            // checkTime and returns false to stop the search; every other message returns true.
            if (GeneralUtils.lessThan(input.getExpireAt(), checkTime)) {
                result = input.getID();
                keepSearching = false;
            }
            else {
                keepSearching = true;
            }
            
            return keepSearching;
        }

        public LastExpiredMessageFinder(Timestamp checkTime) {
            this.checkTime = checkTime;
        }
        
        /**
         * Null until a matching message has been seen.
         */
        public FlakeId getResult() {
            return result;
        }
    }
    
    /**
     * Calls back into the enclosing chat each time it runs.
     */
    private class RemoveExpiredMessageTask implements Runnable {
        @Override
        public void run() {
            removeExpiredMessages();
        }
    }
}
