package com.ralvera.client.chat;

import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.AccountId;
import com.ralvera.Either;
import com.ralvera.FlakeId;
import com.ralvera.client.DataView;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.connection.UploadData;

import java.util.Collection;
import java.util.List;

/**
 * A conversation of the legacy client: its loaded messages, paging, typing and wipe state, and
 * the sending of new messages.
 */
public interface Chat extends DataView<ChatMessage, Chat> {

    /** Passes the chats with unread messages. */
    Predicate<Chat> isUnread = new Predicate<Chat>() {
        @Override
        public boolean apply(Chat input) {
            return input.isUnread();
        }
    };

    Either<AccountId, String> getOpponentID();

    ChatMessage get(FlakeId messageID);

    int indexOf(FlakeId messageID);

    int indexOf(ChatMessage message);

    void markAsRead();

    boolean isUnread();

    boolean isWhisper();

    boolean isOpponentActive();

    boolean isOpponentTyping();

    void onTyping();

    ListenableFuture<Void> wipe();

    ListenableFuture<Void> wipe(FlakeId messageID);

    int getUnreadCount();

    ListenableFuture<ChatMessage> sendMessage(String messageText, List<UploadData> uploadData,
                                              Collection<MediaItem> tuneItems) throws IllegalArgumentException;

    void addWipeListener(WipeListener wipeListener);

    void removeWipeListener(WipeListener wipeListener);

    void addIncomingMessageListener(IncomingMessageListener listener);

    void removeIncomingMessageListener(IncomingMessageListener listener);

    void addOutgoingMessageListener(OutgoingMessageListener listener);

    void removeOutgoingMessageListener(OutgoingMessageListener listener);

    boolean isInitialized();

    boolean canFetchOlder();

    ListenableFuture<Void> fetchOlder();

    boolean canFetchNewer();

    ListenableFuture<Void> fetchNewer();

    interface WipeListener {
        void onContentWiped(boolean isLocal);
    }
}
