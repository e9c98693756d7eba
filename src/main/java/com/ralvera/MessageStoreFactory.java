package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.j256.ormlite.dao.Dao;
import com.ralvera.client.media.MediaItem;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * The chat-message store with the rows that hang off a message, written in one transaction: the
 * call record and the message's tracks before the message row (the row and its media links point
 * to them; a link's foreignAutoCreate makes no track that has its id), then the media links,
 * stored attachments, unsent uploads and transactions (each of those points to the message). The
 * group-chat counterpart is {@link MessageAttachmentStore}.
 */
public final class MessageStoreFactory {
    private MessageStoreFactory() {
    }

    private static final Function<PersistentChatMessage, Optional<CallRecord2>> CALL_RECORD =
            new Function<PersistentChatMessage, Optional<CallRecord2>>() {
                @Override
                public Optional<CallRecord2> apply(@Nonnull final PersistentChatMessage message) {
                    return Optional.fromNullable(message.getCallRecord());
                }
            };

    private static final Function<PersistentChatMessage, Collection<MediaItem>> TUNES =
            new Function<PersistentChatMessage, Collection<MediaItem>>() {
                @Override
                public Collection<MediaItem> apply(@Nonnull final PersistentChatMessage message) {
                    return message.getTunes();
                }
            };

    public static Persister<PersistentChatMessage> create(final Persister<PersistentChatMessage> messageStore,
                                                          final Persister<StoredAttachment> attachmentStore,
                                                          final Supplier<Dao<MessageToMediaItem, Long>> messageMediaDao,
                                                          final Supplier<Dao<CallRecord2, Long>> callRecordDao,
                                                          final Supplier<Dao<PersistentUploadData, String>> unsentAttachmentDao,
                                                          final Supplier<Dao<TransactionEntity, String>> transactionDao,
                                                          final Supplier<? extends Dao<MediaItem, String>> mediaItemDao) {
        final Persister<PersistentChatMessage> callRecords =
                new MappedPersister<PersistentChatMessage, CallRecord2>(CachePersister.create(callRecordDao), CALL_RECORD);
        return new TransactionalStore<PersistentChatMessage>(
                messageStore,
                ImmutableList.of(callRecords, TransformingPersister.of(CachePersister.create(mediaItemDao), TUNES)),
                ImmutableList.<Persister<PersistentChatMessage>>of(
                        TransformingPersister.of(CachePersister.create(messageMediaDao), PersistentChatMessage.getMessageToMediaItems),
                        TransformingPersister.of(attachmentStore, PersistentChatMessage.getPersistentAttachments),
                        TransformingPersister.of(CachePersister.create(unsentAttachmentDao), PersistentChatMessage.getUndeliveredAttachments),
                        TransformingPersister.of(CachePersister.create(transactionDao), PersistentChatMessage.getTransactions)),
                messageMediaDao);
    }
}
