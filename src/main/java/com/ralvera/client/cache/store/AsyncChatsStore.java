/*
 * Runs chat message persistence on a ListeningExecutorService by wrapping an AllChatsStore in
 * AsyncPersister. The public constructor builds that AllChatsStore and hands it the
 * AttachmentStore's inner data persister, so chat attachments go through the instance the
 * AttachmentStore itself uses. Each factory method asks the kept AllChatsStore for a narrower
 * store and wraps it with AsyncPersister.of on the same executor.
 */
package com.ralvera.client.cache.store;

import com.ralvera.AccountId;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.ralvera.core.storage.persister.AsyncPersister;
import com.ralvera.core.storage.persister.Persister;
import com.ralvera.core.struct.TCallRecord;
import com.ralvera.core.struct.TChatMessage;
import com.j256.ormlite.dao.Dao;

public class AsyncChatsStore extends AsyncPersister<TChatMessage> {
	
	public AsyncChatsStore(Supplier<? extends Dao<PersistentChatMessage, Long>> daoSupplier,
                           Supplier<Dao<MessageToMediaItem, Long>>              messageToMediaItemDaoSupplier,
                           Supplier<Dao<TCallRecord, Long>>                     callRecordsDaoSupplier,
                           Supplier<Dao<PersistentUploadData, String>>          uploadDataDaoSupplier,
                           AttachmentStore                                      attachmentsStore,
                           ListeningExecutorService                             executor) {
		this(new AllChatsStore(daoSupplier,
				               messageToMediaItemDaoSupplier,
                               callRecordsDaoSupplier,
                               uploadDataDaoSupplier,
                               attachmentsStore.getDataPersister()),
             executor);
	}
	
	/**
	 * Private so that the AllChatsStore used as the async delegate is the same one kept for the
	 * factory methods.
	 */
	private AsyncChatsStore(AllChatsStore allChatsStore, ListeningExecutorService executor) {
		super(allChatsStore, executor);
		this.allChatsStore = allChatsStore;
	}

	/**
	 * with is the conversation's opponent and me the local account, passed in that order to
	 * AllChatsStore.getChatStore.
	 */
	public AsyncPersister<TChatMessage> getChatStore(AccountId with, AccountId me, boolean isWhisper) {
		Persister<TChatMessage> orm = allChatsStore.getChatStore(with, me, isWhisper);
		return AsyncPersister.of(orm, executor);
	}

	public AsyncPersister<PersistentChatMessage> getUnsentMessagesStore(AccountId with, AccountId me, boolean isWhisper) {
		Persister<PersistentChatMessage> orm = allChatsStore.getUnsentMessagesStore(with, me, isWhisper);
		return AsyncPersister.of(orm, executor);
	}

    public AsyncPersister<PersistentChatMessage> getAllUnsentMessagesStore() {
        Persister<PersistentChatMessage> orm = allChatsStore.getAllUnsentMessagesStore();
        return AsyncPersister.of(orm, executor);
    }

	private final AllChatsStore allChatsStore;
}
