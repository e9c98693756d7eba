package com.ralvera;

import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;
import com.google.common.collect.ImmutableSet;

public final class MessageAttachmentStore extends TransactionalStore<PersistentRoomMessage> {
    private MessageAttachmentStore( Persister<PersistentRoomMessage> mainDelegate,
                                    Iterable<Persister<PersistentRoomMessage>> beforeHooks,
                                    Iterable<Persister<PersistentRoomMessage>> afterHooks,
                                    Supplier<? extends Dao<?, ?>> dbProvider) {
        super(mainDelegate, beforeHooks, afterHooks, dbProvider);
    }

    /**
     * Builds a store whose main target is messageRoot; there are no before hooks, and three after
     * hooks run in order inside one transaction. Each after hook gets the same items: their media
     * links, stored attachments and undelivered attachments.
     */
    public static MessageAttachmentStore create(final Persister<PersistentRoomMessage> messageRoot,
                                                final Persister<StoredAttachment> fileStore,
                                                final Supplier<Dao<MessageToMediaItem, Long>> messageToMediaDao,
                                                final Supplier<Dao<PersistentUploadData, String>> unsentAttachmentDao) {
        return new MessageAttachmentStore(
                messageRoot,
                ImmutableSet.<Persister<PersistentRoomMessage>>of(),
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
