/*
 * Represents a normal one-to-one chat whose history is loaded only backwards from an anchor.
 * Fetches go to the server as chat-history requests. The replies pass through a message consumer
 * that hands the messages to the base chat's shared handleMessages logic. Wiping is refused, and
 * fetching newer messages does nothing.
 */
package com.ralvera.client.chat.impl.usual;

import com.ralvera.Anchor;
import com.ralvera.GeneralUtils;
import com.ralvera.FlakeId;
import com.ralvera.AccountId;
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
import com.ralvera.core.struct.TChatMessage;
import com.ralvera.utils.CodeStyle;

import java.util.List;

public class UsualChat extends AbstractChat {
    /**
     * Passed as the transform function in fetch; its consume hook routes every fetched batch into
     * this chat's message handling.
     */
    private final FetchedMessagesConsumer messagesConsumer = new FetchedMessagesConsumer() {
        @Override
        protected void consume(List<TChatMessage> messages) {
            UsualChat.this.handleMessages(messages);
        }
    };
    
    public UsualChat(WiperClientContext clientContext, Attachments attachments, ContactsController contactsController, MediaStorage mediaStorage,
            ReadReceiptDeliveryHandler readReceiptDeliveryHandler, AccountId opponentID, String opponentJID, AccountId myID) {
        super(clientContext, attachments, contactsController, mediaStorage, readReceiptDeliveryHandler, myID, opponentID, opponentJID);
    }
    
    /**
     * Paired with fetchNewer below: callers that check this never request newer pages, and a
     * direct call resolves at once without a request.
     */
    @Override
    public boolean canFetchNewer() {
        return false;
    }
    
    @Override
    public boolean isWhisper() {
        return false;
    }
    
    /**
     * Both wipe overloads return an already-failed future instead of throwing, so callers see the
     * refusal through their future callbacks.
     */
    @Override
    public ListenableFuture<Void> wipe() {
        return Futures.immediateFailedFuture(CodeStyle.stubException("Can't wipe usual chat"));
    }

    @Override
    public ListenableFuture<Void> wipe(FlakeId uFlakeID) {
        return Futures.immediateFailedFuture(CodeStyle.stubException("Can't wipe usual chat"));
    }

    @Override
    public ListenableFuture<Void> fetchNewer() {
        return Futures.immediateFuture(GeneralUtils.nullVoid); // Always fetch older messages
    }

    /**
     * Asks for olderCount messages before the anchor and newerCount after it. The reply is handled
     * on the callback executor, and a failed request fails the returned future without reaching
     * the consumer.
     */
    @Override
    protected ListenableFuture<? extends AbstractFetchable.BorderedResult> fetch(Anchor anchor, int olderCount, int newerCount) {
        SelectChatHistory.Request request = new SelectChatHistory.Request();
        
        SelectChatHistory.Command command = request.getCommand();
        command.setAnchor(anchor);
        // Reads the AccountId side of the opponent ID, so this chat needs an opponent given as an
        // account.
        command.setPartnerID(this.opponentID.left.get());
        command.setOlderCount(olderCount);
        command.setNewerCount(newerCount);

        return Futures.transform(
            getContext().getWiperApiConnection().executeRequest(request),
            messagesConsumer,
            getContext().getCallbackExecutor()
        );
    }
}
