/*
 * Serves as the persister for every chat message in the DAO's table and as a factory for narrower
 * message stores over the same table. Each factory call builds a fresh subset store and wraps it
 * through ForeignChainedChatMessagePersister.create, together with the attachment persister and
 * the media-item, call-record and upload-data DAO suppliers kept in the fields. The constructor
 * only validates and stores these dependencies.
 */
package com.ralvera.client.cache.store;

import com.ralvera.AccountId;
import com.google.common.base.Supplier;
import com.ralvera.client.cache.store.foreignfields.ForeignChainedChatMessagePersister;
import com.ralvera.core.storage.persister.ORMLitePersister;
import com.ralvera.core.storage.persister.Persister;
import com.ralvera.core.struct.TCallRecord;
import com.ralvera.core.struct.TChatMessage;
import com.j256.ormlite.dao.Dao;

import org.apache.commons.lang3.Validate;

public class AllChatsStore extends TChatMessageStore{
	public AllChatsStore(Supplier<? extends Dao<PersistentChatMessage, Long>> daoSupplier,
						 Supplier<Dao<MessageToMediaItem, Long>> messageToMediaItemDaoSupplier,
						 Supplier<Dao<TCallRecord, Long>> callRecordsDaoSupplier,
						 Supplier<Dao<PersistentUploadData, String>> uploadDataDaoSupplier,
						 Persister<PersistentAttachment> attachmentPersister) {
		// The inherited persister works on the raw DAO, without the foreign-chained wrapper that
		// the factory methods add.
		super(ORMLitePersister.create(daoSupplier));
		
		this.daoSupplier             = Validate.notNull(daoSupplier);
		this.messageToMediaItemDaoSupplier = Validate.notNull(messageToMediaItemDaoSupplier);
		this.callRecordsDaoSupplier  = Validate.notNull(callRecordsDaoSupplier);
		this.uploadDataDaoSupplier   = Validate.notNull(uploadDataDaoSupplier);
		this.attachmentPersister     = Validate.notNull(attachmentPersister);
	}
	
	/**
	 * with becomes ChatStore's opponent and me stays me. The result covers the two-way
	 * conversation with that whisper flag, excluding rows with a null id column, and
	 * TChatMessageStore adapts it to TChatMessage.
	 */
	public Persister<TChatMessage> getChatStore(final AccountId with, final AccountId me, boolean whisper) {
		ChatStore chatStore = new ChatStore(daoSupplier, with, me, whisper);
		return new TChatMessageStore(foreignChainedWrapper(chatStore));
	}

	public Persister<PersistentChatMessage> getUnsentMessagesStore(final AccountId with, final AccountId me, boolean whisper) {
        UnsentMessagesStore unsentMessagesStore = new UnsentMessagesStore(daoSupplier, with, me, whisper);
        return foreignChainedWrapper(unsentMessagesStore);
	}

    /**
     * Spans every conversation: AllUnsentMessagesStore selects all rows whose id column is null,
     * whatever the participants or whisper flag.
     */
    public Persister<PersistentChatMessage> getAllUnsentMessagesStore() {
        AllUnsentMessagesStore allUnsentMessagesStore = new AllUnsentMessagesStore(daoSupplier);
        return foreignChainedWrapper(allUnsentMessagesStore);
    }

	/**
	 * Every wrapper built here shares the same attachment persister and DAO suppliers, so stores
	 * from different calls write attachments through one persister.
	 */
	private Persister<PersistentChatMessage> foreignChainedWrapper(Persister<PersistentChatMessage> sourcePersister) {
		return ForeignChainedChatMessagePersister.create(sourcePersister,
                                                         attachmentPersister,
				                                         messageToMediaItemDaoSupplier,
                                                         callRecordsDaoSupplier,
                                                         uploadDataDaoSupplier);
	}

	/**
	 * Kept so that each factory call can build new subset stores on the same message table.
	 */
	private final Supplier<? extends Dao<PersistentChatMessage, Long>> daoSupplier;
	private final Supplier<Dao<MessageToMediaItem, Long>>              messageToMediaItemDaoSupplier;
	private final Supplier<Dao<TCallRecord, Long>>                     callRecordsDaoSupplier;
	private final Supplier<Dao<PersistentUploadData, String>>          uploadDataDaoSupplier;
	private final Persister<PersistentAttachment> attachmentPersister;
}
