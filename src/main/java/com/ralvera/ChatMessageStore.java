/*
 * Assembles the persistence of a chat message: the message row goes to the core persister, while
 * its call record and its child collections go to their own tables through persisters that each
 * pull one part out of the message. The private constructor leaves create as the only way to build
 * the store, so every instance gets the same five side storages. The collections fed here are the
 * ones PersistentChatMessage fills in its setters, with each row already holding its
 * back-reference to the message.
 */
package com.ralvera;

import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;
import com.google.common.collect.ImmutableSet;

public final class ChatMessageStore extends TransactionalStore<PersistentChatMessage> {

    private ChatMessageStore(Persister<PersistentChatMessage> coreStorage,
                            Iterable<Persister<PersistentChatMessage>> recordStorages,
                            Iterable<Persister<PersistentChatMessage>> collectionStorages,
                            Supplier<? extends Dao<?, ?>> daoSupplier) {
        super(coreStorage, recordStorages, collectionStorages, daoSupplier);
    }

    public static ChatMessageStore create(
            final Persister<PersistentChatMessage> coreStorage,
            final Persister<StoredAttachment> attachmentPersister,
            final Supplier<Dao<MessageToMediaItem, Long>> tunesSupplier,
            final Supplier<Dao<CallRecord2, Long>> callRecordSupplier,
            final Supplier<Dao<PersistentUploadData, String>> unsentAttachmentsSupplier,
            final Supplier<Dao<TransactionEntity, String>> transactionsSupplier
    ) {
        // The call record is stored through a proxy whose converter maps message to record with
        // getCallRecord and is given unsupportedFunction for the reverse direction.
        ImmutableSet<Persister<PersistentChatMessage>> recordStorages = ImmutableSet.<Persister<PersistentChatMessage>>of(
                ProxyPersister.create(
                        CachePersister.create(callRecordSupplier),
                        Converters.<PersistentChatMessage, CallRecord2>ofFunctions(PersistentChatMessage.getCallRecord, FunctionCombinators.<CallRecord2, PersistentChatMessage>unsupportedFunction())
                )
        );

        // Each collection storage applies one getter to the message and persists the rows it
        // returns; the attachment rows use the persister passed in, the other three a cache over
        // their DAO suppliers.
        ImmutableSet<Persister<PersistentChatMessage>> collectionStorages = ImmutableSet.<Persister<PersistentChatMessage>>of(
                TransformingPersister.of(
                        CachePersister.create(tunesSupplier),
                        PersistentChatMessage.getMessageToMediaItems
                ),
                TransformingPersister.of(
                        attachmentPersister,
                        PersistentChatMessage.getPersistentAttachments
                ),
                TransformingPersister.of(
                        CachePersister.create(unsentAttachmentsSupplier),
                        PersistentChatMessage.getUndeliveredAttachments
                ),
                TransformingPersister.of(
                        CachePersister.create(transactionsSupplier),
                        PersistentChatMessage.getTransactions
                )
        );

        return new ChatMessageStore(coreStorage, recordStorages, collectionStorages, tunesSupplier);
    }
}
