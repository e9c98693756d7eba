/*
 * Exposes the chat message table as ChatMessage values by proxying a cache persister through the
 * PersistentChatMessage isomorphism. It also holds the DAOs and attachment persister that message
 * persisters share. Apart from the chat message DAO, these are not used by the proxy itself. They
 * are only handed on when wrapMessageStore decorates another persister.
 */
package com.ralvera;

import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;
import com.ralvera.client.media.MediaItem;

import static com.ralvera.Checks.checkNotNull;

/**
 * Proxies chat message entities as message statuses. {@link #wrapMessageStore(Persister)} decorates a message
 * store with the attachment, media, receipt and transaction stores held here.
 */
public final class MessageStore extends ProxyPersister<ChatMessage, PersistentChatMessage> {
	
	/**
	 * Public so PersistentClientStore can build per-chat, pending and key-resolving persisters
	 * over the same table.
	 */
	public final Supplier<? extends Dao<PersistentChatMessage, Long>> chatMessageDao;
	private final Supplier<Dao<MessageToMediaItem, Long>> messageMediaDao;
	private final Supplier<Dao<CallRecord2, Long>> callRecordDao;
	private final Supplier<Dao<PersistentUploadData, String>> unsentAttachmentDao;
	private final Persister<StoredAttachment> attachmentStore;
	private final Supplier<Dao<TransactionEntity, String>> transactionDao;
	private final Supplier<? extends Dao<MediaItem, String>> mediaItemDao;

	public MessageStore(
			Supplier<? extends Dao<PersistentChatMessage, Long>> chatMessageDao, 
			Supplier<Dao<MessageToMediaItem, Long>> messageMediaDao, 
			Supplier<Dao<CallRecord2, Long>> callRecordDao, 
			Supplier<Dao<PersistentUploadData, String>> unsentAttachmentDao, 
			Persister<StoredAttachment> attachmentStore,
			Supplier<Dao<TransactionEntity, String>> transactionDao,
			Supplier<? extends Dao<MediaItem, String>> mediaItemDao
			) {

		super(CachePersister.create(chatMessageDao), PersistentChatMessage.isomorphism);

		this.chatMessageDao = checkNotNull(chatMessageDao);
		this.messageMediaDao = checkNotNull(messageMediaDao);
		this.callRecordDao = checkNotNull(callRecordDao);
		this.unsentAttachmentDao = checkNotNull(unsentAttachmentDao);
		this.attachmentStore = checkNotNull(attachmentStore);
		this.transactionDao = checkNotNull(transactionDao);
		this.mediaItemDao = checkNotNull(mediaItemDao);
	}

	/**
	 * Decorates the persister it is given, not this proxy's own table. Every persister wrapped
	 * here shares the same attachment store and the same media, call record, upload and
	 * transaction DAOs.
	 */
	public final Persister<PersistentChatMessage> wrapMessageStore(Persister<PersistentChatMessage> messageStore) {
		return MessageStoreFactory.create(
				messageStore,
				this.attachmentStore,
				this.messageMediaDao,
				this.callRecordDao,
				this.unsentAttachmentDao,
				this.transactionDao,
				this.mediaItemDao
				);
	}

}
