/*
 * Describes a conversation with one opponent whose messages can be paged and queued for sending.
 * It reports sync status, exposes mute, typing and draft state, and registers message listeners.
 */
package com.ralvera;

import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;

public interface Chat extends PagedIterable<StoredChatMessage, Chat>, OutgoingQueue<StoredChatMessage>, SyncStatus {
    /**
     * Shared filter that keeps only chats whose isActive returns true, for use with Guava
     * collection utilities.
     */
    public static final Predicate<Chat> activePredicate = new Predicate<Chat>() {
        @Override
        public boolean apply(@Nonnull Chat input) {
            return input.isActive();
        }
    };

    public StoredChatMessage getMessage(FlakeId messageId);

    public void addListener(ChatMessageListener listener);
    public void removeListener(ChatMessageListener listener);

    @Override
    public ListenableFuture<Void> drain();

    public AccountId getOpponentID();

    public boolean isActive();

    public boolean isMuted();

    public boolean isOpponentTyping();

    public Optional<ReadyCheck> getDraft();
}
