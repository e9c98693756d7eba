/*
 * Tracks, per opponent account, whether a chat has been wiped and whether the opponent or the
 * local user did it, using WipedChatsStorage. Callers can query, record or cancel a wipe directly.
 * After registerChatsListeners, one inner listener keeps the storage current: a wipe event stores
 * a record, and any incoming or outgoing message in that chat removes it. Only opponents
 * identified by an AccountId (the left side of the Either) are tracked, and chats whose opponent
 * ID is a String are ignored.
 */
package com.ralvera.android.app.chats;

import com.ralvera.Either;
import com.ralvera.FlakeId;
import com.ralvera.AccountId;
import com.ralvera.client.chat.Chat;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.client.chat.Chats;
import com.ralvera.client.chat.IncomingMessageListener;
import com.ralvera.client.chat.OutgoingMessageListener;
import com.ralvera.client.chat.WipedChat;
import com.ralvera.client.chat.WipedChatsStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WipedChatHandler {

    private final static Logger log = LoggerFactory.getLogger(WipedChatHandler.class);

    private final WipedChatsStorage storage;
    /**
     * One instance is shared by all three registrations, so unregisterChatsListeners removes
     * exactly the object that registerChatsListeners added.
     */
    private final WipeAndNewMessageListener wipeAndNewMessagesListener = new WipeAndNewMessageListener();

    public WipedChatHandler(WipedChatsStorage wipedChatsStorage) {
        this.storage = wipedChatsStorage;
    }

    /**
     * True only when a record exists and its flag equals the argument. For example, a record
     * stored with opponentWiped=true makes a query with false return false.
     */
    public boolean isWipedChat(AccountId opponent, boolean opponentWiped) {
        WipedChat wipedChat = storage.get(opponent);

        return wipedChat != null && opponentWiped == wipedChat.isOpponentWiped();
    }

    public void wipedChat(AccountId opponent, boolean opponentWiped) {
        storage.put(new WipedChat(opponent, opponentWiped));
    }

    public void cancelWipe(AccountId opponent) {
        storage.remove(opponent);
    }

    public void registerChatsListeners(Chats chats) {
        chats.addWipeChatsEventListener(wipeAndNewMessagesListener);
        chats.addIncomingMessageListener(wipeAndNewMessagesListener);
        chats.addOutgoingMessageListener(wipeAndNewMessagesListener);
    }

    /**
     * Must be given the same Chats instance that was registered, or the listener stays attached to
     * the first one.
     */
    public void unregisterChatsListeners(Chats chats) {
        chats.removeWipeChatsEventListener(wipeAndNewMessagesListener);
        chats.removeIncomingMessageListener(wipeAndNewMessagesListener);
        chats.removeOutgoingMessageListener(wipeAndNewMessagesListener);
    }

    private class WipeAndNewMessageListener implements Chats.WipeListener, IncomingMessageListener, OutgoingMessageListener {

        @Override
        public void onIncomingMessage(Chat chat, ChatMessage chatMessage) {
            remove(chat);
        }

        @Override
        public void onOutgoingMessage(Chat chat, ChatMessage chatMessage) {
            remove(chat);
        }

        /**
         * byMe is inverted into the stored flag: a wipe by the local user stores
         * opponentWiped=false, and a wipe by the opponent stores true.
         */
        @Override
        public void onChatWiped(Chat chat, FlakeId wipedFromID, boolean byMe) {
            Either<AccountId, String> id = chat.getOpponentID();

            if (id.left.isPresent()) {
                storage.put(new WipedChat(id.left.get(), !byMe));
            }
        }

        /**
         * Any new message in either direction ends the wiped state for that opponent.
         */
        private void remove(Chat chat) {
            Either<AccountId, String> id = chat.getOpponentID();

            if (id.left.isPresent()) {
                storage.remove(id.left.get());
            }
        }

    }
}
