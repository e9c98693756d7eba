/*
 * Runs a MessageStore on the given executor and keeps it public, so callers can reach its chat
 * message DAO and wrapMessageStore.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;
import com.ralvera.client.media.MediaItem;

public final class MessageStoreHolder extends AsyncPersister<ChatMessage> {

	public final MessageStore store;

	public MessageStoreHolder(Supplier<? extends Dao<PersistentChatMessage, Long>> chatMessageDao,
			Supplier<Dao<MessageToMediaItem, Long>> messageMediaDao, Supplier<Dao<CallRecord2, Long>> callRecordDao,
			Supplier<Dao<PersistentUploadData, String>> unsentAttachmentDao, AttachmentStore attachmentStore,
			Supplier<Dao<TransactionEntity, String>> transactionDao, Supplier<? extends Dao<MediaItem, String>> mediaItemDao,
			ListeningExecutorService executor) {

		// Hands over the AttachmentStore's inner persister, so message persisters decorate with
		// the same attachment store that backs the attachments persister.
		this(new MessageStore(
				chatMessageDao,
				messageMediaDao, 
				callRecordDao,
				unsentAttachmentDao, 
				attachmentStore.store, 
				transactionDao,
				mediaItemDao
				), executor);
	}

	private MessageStoreHolder(MessageStore messageStore, ListeningExecutorService executor) {
		super(messageStore, executor);
		this.store = messageStore;
	}
}
