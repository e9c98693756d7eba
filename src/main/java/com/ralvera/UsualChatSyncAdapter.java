/*
 * Chat2 variant for ordinary chats: history pages come from a chat-history query around an anchor,
 * and responses reach the inherited handleMessages through messageHandler on the client executor.
 * Unlike the whisper adapter, it cannot be wiped and never reports muted; like it, it never pages
 * forward.
 */
package com.ralvera;

import com.ralvera.ChatHistories.SelectChatHistoryRequest;
import com.ralvera.ChatHistories.SelectChatHistoryCommand;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.List;

public final class UsualChatSyncAdapter extends Chat2 {

    public UsualChatSyncAdapter(WiperClientApi client, AttachmentsManager attachmentsManager,
                                ContactsManager contacts, PlaylistService playlist,
                                ReceiptSyncManager receipts,
                                AccountId me, String chatId, AccountId partner,
                                Supplier<ChatHistory> store, WipedChatsManager wipedChats) {
        super(client, attachmentsManager, contacts, playlist, receipts, partner, me, chatId, store, wipedChats);
    }

    @Override
    protected final ListenableFuture fetchPage(Object from, int before, int after) {
        final Anchor anchor = (Anchor) from;
        
        final SelectChatHistoryRequest query = new SelectChatHistoryRequest();
        final SelectChatHistoryCommand request = query.getCommand();
        request.setAnchor(anchor);
        request.setPartnerID(contact);
        request.setOlderCount(before);
        request.setNewerCount(after);
        
        return Futures.transform(client.getApi().send(query), messageHandler, client.getExecutor());
    }
    
    /**
     * Forwards each fetched page's messages to the inherited handleMessages.
     */
    private final MessageListHandler messageHandler = new MessageListHandler() {
        @Override
        protected final void handleMessages(List<ChatMessage> messages) {
            UsualChatSyncAdapter.this.handleMessages(messages);
        }
    };

    @Override
    public final ListenableFuture<Void> drain() {
        return Futures.immediateFailedFuture(Exceptions.unsupported("Can't wipe usual chat"));
    }

    @Override
    public final boolean isMuted() {
        return false;
    }
    
    @Override
    public final boolean hasNewer() {
        return false;
    }

    @Override
    public final ListenableFuture<Void> fetchNewer() {
        return Futures.immediateFuture(GeneralUtils.nullVoid);
    }
}
