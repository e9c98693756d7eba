/*
 * Keeps at most one chat active and keeps its chat state current. Switching chats sends inactive
 * to the old chat and active to the new one, and each sync pass asks the active chat to refresh
 * its state. The constructor subscribes a presence handler bound to this instance and starts XMPP
 * syncing with this instance as the callback.
 */
package com.ralvera;

import com.ralvera.core.AbstractSyncAdapter;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Optional;
import com.ralvera.core.connection.SyncManager;

import org.jivesoftware.smackx.chatstates.ChatState;

public final class ActiveChatMaintainer extends AbstractSyncAdapter {
    Optional<Chat2> activeChat = Optional.absent();

    public ActiveChatMaintainer(WiperClientApi client) {
        super(client.getCallbackExecutor());

        client.getEventListenerRegistry().subscribe(new PresenceAvailabilityHandler(this));
        client.getSyncManager().startSyncWithCallback(SyncManager.ResourceType.Xmpp, this);
    }

    /**
     *
     * @param chat currently active chat
     * @return previous active chat, if any
     */
    @SuppressWarnings("unchecked")
    public Optional<Chat> setActiveChat(Chat chat) {
        if (activeChat.isPresent()) {
            activeChat.get().sendChatStateMessage(ChatState.inactive);
        }
        // The raw cast widens the Optional of Chat2 to an Optional of Chat, and it captures the
        // old chat before the field is replaced.
        Optional<Chat> previous = (Optional) activeChat;
        try {
            activeChat = Optional.fromNullable((Chat2) chat);
            if (activeChat.isPresent()) {
                activeChat.get().sendChatStateMessage(ChatState.active);
            }
        } catch (ClassCastException cce) {
            activeChat = Optional.absent();
        }

        return previous;
    }

    @Override
    protected final ListenableFuture<Boolean> doSync() {
        if (activeChat.isPresent()) {
            activeChat.get().updateChatState();
        }

        return Futures.immediateFuture(true);
    }

    @Override
    public final String toString() {
        return "ActiveChatMaintainer";
    }
}
