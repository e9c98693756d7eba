/*
 * Read-side view of a persisted chat message with sender, attachments, media, call record,
 * transactions and location, plus resend. Two shared constants let Guava code filter messages by
 * their attachments.
 */
package com.ralvera;

import com.google.common.base.Predicates;
import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.client.media.MediaItem;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

public interface StoredChatMessage extends ChatMessage<FlakeId> {
    static final Function<StoredChatMessage, Collection<Attachment>> attachmentsFunction = new Function<StoredChatMessage, Collection<Attachment>>() {
        @Override
        public Collection<Attachment> apply(@Nonnull StoredChatMessage input) {
            return input.getAttachments();
        }
    };

    /**
     * Composes attachmentsFunction with the negation of PredicateFactories.isEmpty, so a message
     * passes when that isEmpty check fails for its attachment list.
     */
    public static final Predicate<StoredChatMessage> notEmptyFilter =
            Predicates.not(Predicates.compose(PredicateFactories.<Attachment>isEmpty(), attachmentsFunction));

    public AccountId getSenderID();

    public List<Attachment> getAttachments();

    public ListenableFuture<Void> resend();

    public Collection<MediaItem> getMedia();

    public CallRecord getCallRecord();

    public Collection<Transaction2> getTransactions();

    public Optional<GeoLocation2> getLocation();
}
