/*
 * Keeps the wiped-chat map in step with chat events. Wiping a chat stores a mark for its opponent,
 * while any later received or added message removes that mark. The DAO behind the map is created
 * lazily on first use and then reused.
 */
package com.ralvera;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import lombok.extern.slf4j.Slf4j;

/**
 * Tracks chats contents status to handle clearings
 */
@Slf4j
public class WipedChatsManager {
    private final WipedChatsListener listener = new WipedChatsListener();
    private final Supplier<WipedChatDao> wipedChats;

    public WipedChatsManager(ChatManager chatManager, ClientStore clientStore) {
        // Map of chat opponents to their wiped states
        wipedChats = Suppliers.memoize(new WipedChatsSupplier(clientStore));
        // The listener field is initialised before the constructor body runs, so the registered
        // instance is never null.
        chatManager.addWipeListener(listener);
        chatManager.addMessageListener(listener);
        chatManager.addMessageStatusListener(listener);
    }

    public final WipedChatDao getWipedChats() {
        return wipedChats.get();
    }

    public final void setWiped(AccountId peerID, boolean empty) {
        // The stored flag is the inverse of empty: a wipe reporting isEmpty true records
        // opponentWiped false.
        getWipedChats().addValue(new WipedChat(peerID, !empty));
    }

    final class WipedChatsListener implements ChatManager.WipeListener, ChatMessageListener, ChatMessageListener2 {
        private void clearWipedMark(Chat chat) {
            getWipedChats().removeWipedChat(chat.getOpponentID());
        }

        @Override
        public final void onMessageReceived(Chat chat, StoredChatMessage message) {
            clearWipedMark(chat);
        }

        @Override
        public final void onMessagesWiped(Chat chat, FlakeId messageId, boolean isEmpty) {
            setWiped(chat.getOpponentID(), isEmpty);
        }

        @Override
        public final void onMessageAdded(Chat chat, StoredChatMessage message) {
            clearWipedMark(chat);
        }
    }

    static final class WipedChatsSupplier implements Supplier {
        private final ClientStore session;

        public WipedChatsSupplier(ClientStore session) {
            this.session = session;
        }

        @Override
        public final Object get() {
            return new WipedChatDao(this.session);
        }
    }
}
