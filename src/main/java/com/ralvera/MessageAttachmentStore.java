package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;
import com.google.common.collect.ImmutableSet;
import com.ralvera.client.media.MediaItem;

import javax.annotation.Nonnull;

public final class MessageAttachmentStore extends TransactionalStore<PersistentRoomMessage> {
    private MessageAttachmentStore( Persister<PersistentRoomMessage> mainDelegate,
                                    Iterable<Persister<PersistentRoomMessage>> beforeHooks,
                                    Iterable<Persister<PersistentRoomMessage>> afterHooks,
                                    Supplier<? extends Dao<?, ?>> dbProvider) {
        super(mainDelegate, beforeHooks, afterHooks, dbProvider);
    }

    private static final Function<PersistentRoomMessage, MediaItem> TUNE = new Function<PersistentRoomMessage, MediaItem>() {
        @Override
        public MediaItem apply(@Nonnull final PersistentRoomMessage message) {
            return Optional.fromNullable(message.getMessageToMediaItem()).transform(MessageToMediaItem.getMediaItem).orNull();
        }
    };

    /**
     * Builds a store whose main target is messageRoot, with hooks that run in order inside one
     * transaction. The before hook writes the message's media item (its media link points to it; a
     * link's foreignAutoCreate makes no item that has its id) and keeps it when the message goes,
     * as other messages and the playlists may hold it too. Each after hook gets the same items:
     * their media links, stored attachments and undelivered attachments.
     */
    public static MessageAttachmentStore create(final Persister<PersistentRoomMessage> messageRoot,
                                                final Persister<StoredAttachment> fileStore,
                                                final Supplier<Dao<MessageToMediaItem, Long>> messageToMediaDao,
                                                final Supplier<Dao<PersistentUploadData, String>> unsentAttachmentDao,
                                                final Supplier<? extends Dao<MediaItem, String>> mediaItemDao) {
        return new MessageAttachmentStore(
                messageRoot,
                ImmutableSet.<Persister<PersistentRoomMessage>>of(
                    new ProxyPersister<PersistentRoomMessage, MediaItem>(
                            CachePersister.create(mediaItemDao),
                            Converters.ofFunctions(TUNE, FunctionCombinators.<MediaItem, PersistentRoomMessage>unsupportedFunction())) {
                        @Override
                        public void delete(Iterable<? extends PersistentRoomMessage> values) {
                        }
                    }),
                ImmutableSet.of(
                    ProxyPersister.create(
                            CachePersister.create(messageToMediaDao),
                            Converters.ofFunctions(PersistentRoomMessage.getMessageToMediaItem, FunctionCombinators.<MessageToMediaItem, PersistentRoomMessage>unsupportedFunction())),
                    ProxyPersister.create(
                            fileStore,
                            Converters.ofFunctions(PersistentRoomMessage.getPersistentAttachments, FunctionCombinators.<StoredAttachment, PersistentRoomMessage>unsupportedFunction())),
                    ProxyPersister.create(
                            CachePersister.create(unsentAttachmentDao),
                            Converters.ofFunctions(PersistentRoomMessage.getUndeliveredAttachments, FunctionCombinators.<PersistentUploadData, PersistentRoomMessage>unsupportedFunction()))),
                messageToMediaDao);
    }
}
