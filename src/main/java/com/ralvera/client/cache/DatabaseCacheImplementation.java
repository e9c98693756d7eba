/*
 * Builds every client store as an asynchronous wrapper around a synchronous persister, which is
 * either an ORMLite DAO store from the DatabaseHelper or a JSON file, and serves the stores
 * through the Cache getters. All store work is queued on one shared database thread. The executor
 * passed to the constructor goes to AbstractCache for restore, flush and clean. The chat and media
 * stores are composites that hand out sub-stores selected by conversation or by storage type.
 */
package com.ralvera.client.cache;

import com.ralvera.NamedThreadFactory;
import com.ralvera.AccountId;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.ralvera.client.cache.store.AccountsPersister;
import com.ralvera.client.cache.store.AsyncChatsStore;
import com.ralvera.client.cache.store.AsyncMediaStore;
import com.ralvera.client.cache.store.AttachmentStore;
import com.ralvera.client.cache.store.PersistentChatMessage;
import com.ralvera.client.chat.UnsentReadReceipt;
import com.ralvera.client.chat.WipedChat;
import com.ralvera.client.cookie.PersistentCookie;
import com.ralvera.client.facebook.FacebookFriend;
import com.ralvera.client.facebook.FacebookInvite;
import com.ralvera.client.media.MediaItem;
import com.ralvera.SignatureFunction;
import com.ralvera.client.media.storage.StorageType;
import com.ralvera.core.connection.UserProfile;
import com.ralvera.core.db.DatabaseHelper;
import com.ralvera.core.storage.persister.AsyncPersister;
import com.ralvera.core.storage.persister.JSONPersister;
import com.ralvera.core.storage.persister.ORMLitePersister;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.core.struct.TChatMessage;
import com.ralvera.core.struct.TContactEJ;
import com.ralvera.core.struct.TFullAttachment;
import com.ralvera.core.struct.TServerConfig;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Executors;

public class DatabaseCacheImplementation extends AbstractCache {
	/**
	 * All database stores share this one worker thread, so their operations run one at a time. The
	 * thread comes from NamedThreadFactory.create with false as its second argument. This
	 * executor is separate from the one passed in, which AbstractCache uses to run restore, flush
	 * and clean tasks.
	 */
	private final ListeningExecutorService databaseExecutorService = MoreExecutors.listeningDecorator(
			Executors.newSingleThreadExecutor(NamedThreadFactory.createDaemon("Database Worker", false))
	);
	
	private final AsyncPersister<TAccountFull> accountStore;
	private final AsyncPersister<TContactEJ> contactStore;
	private final AsyncPersister<TFullAttachment> attachmentStore;
	/**
	 * A composite store: getChatStore and both undelivered-message getters take their sub-stores
	 * from it.
	 */
	private final AsyncChatsStore chatMessageStore;
	private final AsyncPersister<PersistentCookie> cookieStore;
	private final AsyncPersister<TServerConfig> serverConfigStore;
	private final AsyncPersister<SignatureFunction> youtubeSignatureStore;
	private final AsyncPersister<FacebookFriend> facebookFriendStore;
	private final AsyncPersister<FacebookInvite> facebookInviteStore;
    /**
     * A composite store from which getMediaStore takes one store for each StorageType.
     */
    private final AsyncMediaStore mediaStore;
	private final AsyncPersister<UnsentReadReceipt> unsentReadReceiptsStore;
	private final AsyncPersister<WipedChat> wipedChatStore;
	
	/**
	 * super must run first because it sets the layout that getServerConfigDirStore reads. Field
	 * initializers, including databaseExecutorService, run right after super and before this body,
	 * so every store below gets an executor that is ready.
	 */
	public DatabaseCacheImplementation(CacheLayout cacheLayout, DatabaseHelper databaseHelper, ListeningExecutorService executorService) {
		super(cacheLayout, executorService);
		
		// Accounts need two DAOs, one for accounts and one for user accounts, so they get their
		// own persister rather than ORMLitePersister.create.
		accountStore = AsyncPersister.of(new AccountsPersister(
				databaseHelper.getAccountDaoSupplier(), 
				databaseHelper.getUserAccountDaoSupplier()), 
			databaseExecutorService);
		contactStore = AsyncPersister.of(ORMLitePersister.create(databaseHelper.getContactDaoSupplier()), 
				databaseExecutorService);
		// Held in a local variable because the same synchronous attachment store is both wrapped
		// here and handed to the chat store. Both paths therefore reach the same attachment data
		// on the same database thread.
		AttachmentStore syncAttachmentsStore = new AttachmentStore(
				databaseHelper.getAttachmentDaoSupplier(),
				databaseHelper.getPreviewDaoSupplier());
		attachmentStore = AsyncPersister.of(syncAttachmentsStore,
				databaseExecutorService);
		chatMessageStore = new AsyncChatsStore(
				databaseHelper.getChatMessageDaoSupplier(), 
				databaseHelper.getMessageToMediaItemDaoSupplier(), 
				databaseHelper.getCallRecordsDaoSupplier(), 
				databaseHelper.getUploadDataDaoSupplier(), 
				syncAttachmentsStore,
				databaseExecutorService);
		cookieStore = AsyncPersister.of(ORMLitePersister.create(databaseHelper.getCookieDaoSupplier()), 
				databaseExecutorService);
		// Kept as JSON files rather than in the database. With StandardCacheLayout, their
		// directory depends only on the server, so all logins on that server share them.
		serverConfigStore = AsyncPersister.of(getServerConfigDirStore(TServerConfig.class, "server_config.dat"), 
				databaseExecutorService);
		youtubeSignatureStore = AsyncPersister.of(getServerConfigDirStore(SignatureFunction.class, "signature.dat"), 
				databaseExecutorService);
		facebookFriendStore = AsyncPersister.of(ORMLitePersister.create(databaseHelper.getFacebookFriendDAOSupplier()), 
				databaseExecutorService);
		facebookInviteStore = AsyncPersister.of(ORMLitePersister.create(databaseHelper.getFacebookInviteDAOSupplier()), 
				databaseExecutorService);
        mediaStore = new AsyncMediaStore(databaseHelper.getMediaItemDaoSupplier(),
                                               databaseHelper.getMediaStorageEntryDaoSupplier(),
                                               databaseExecutorService);
		unsentReadReceiptsStore = AsyncPersister.of(ORMLitePersister.create(databaseHelper.getUnsentReadReceiptRequestsDAOSupplier()),
				databaseExecutorService);
		wipedChatStore = AsyncPersister.of(ORMLitePersister.create(databaseHelper.getWipedChatsDAOSupplier()),
				databaseExecutorService);
	}

	/**
	 * Same as the File constructor: it builds a StandardCacheLayout, which checks cacheRoot.
	 */
	public static DatabaseCacheImplementation of(File cacheRoot, UserProfile userProfile, 
			DatabaseHelper databaseHelper, ListeningExecutorService executor) {
		
		return new DatabaseCacheImplementation(cacheRoot, userProfile, databaseHelper, executor);
	}
		
	/**
	 * Throws if cacheRoot is null, missing, not a directory or not writable, as enforced by the
	 * StandardCacheLayout constructor.
	 */
	public DatabaseCacheImplementation(File cacheRoot, UserProfile userProfile, 
			DatabaseHelper databaseHelper, ListeningExecutorService executor) {
		this (new StandardCacheLayout(cacheRoot, userProfile), databaseHelper, executor);
	}
    
	/**
	 * A JSON-file store kept in the server config directory, for any type. It calls getLayout(),
	 * which may create that directory on disk.
	 */
	private <T> JSONPersister<T> getServerConfigDirStore(Class<? extends T> clazz, String fileName) {
		// For a config directory /c/h/config and the name server_config.dat, the file is
		// /c/h/config/server_config.dat. Only the directory is ensured here; the file is not
		// created.
		String filePath = getLayout().getServerConfigCacheDir().getAbsolutePath() +
				File.separator + fileName;
		return new JSONPersister<T>(new File(filePath), clazz);
	}

	@Override
	protected Iterable<AsyncPersister<?>> getStores() {
		// Builds a new list on each call holding all twelve store fields. clean() reaches only the
		// stores listed here, so any new store must be added to this list.
		return Arrays.asList(
				accountStore, 
				chatMessageStore,
				contactStore,
				attachmentStore,
				cookieStore,
				serverConfigStore,
                mediaStore,
                youtubeSignatureStore,
                facebookFriendStore,
                facebookInviteStore,
				unsentReadReceiptsStore,
				wipedChatStore);
	}

	@Override
	public AsyncPersister<TChatMessage> getChatStore(AccountId opponent, AccountId me, boolean whisper) {
		// Delegates to the composite chat store, which selects the store for this account pair and
		// whisper flag.
		return chatMessageStore.getChatStore(opponent, me, whisper);
	}

	@Override
	public AsyncPersister<MediaItem> getMediaStore(StorageType storageType) {
		return mediaStore.getItemsStore(storageType);
	}
	
	@Override
	public AsyncPersister<PersistentChatMessage> getUndeliveredMessagesStore(AccountId opponent, AccountId me, boolean whisper) {
		return chatMessageStore.getUnsentMessagesStore(opponent, me, whisper);
	}

	@Override
	public AsyncPersister<PersistentChatMessage> getAllUndeliveredMessagesStore() {
		// Spans undelivered messages from all conversations.
		return chatMessageStore.getAllUnsentMessagesStore();
	}
	
	@Override
	public AsyncPersister<TAccountFull> getAccountStore() {
		return accountStore;
	}
	
	@Override
	public AsyncPersister<TFullAttachment> getAttachmentStore() {
		return attachmentStore;
	}

	@Override
	public AsyncPersister<TContactEJ> getContactStore() {
		return contactStore;
	} 
	
	@Override
	public AsyncPersister<PersistentCookie> getCookieStore() {
		return cookieStore;
	}
	
	@Override
	public AsyncPersister<FacebookFriend> getFacebookFriendStore() {
		return facebookFriendStore;
	}

	@Override
	public AsyncPersister<FacebookInvite> getFacebookInviteStore() {
		return facebookInviteStore;
	}

	@Override
	public AsyncPersister<TServerConfig> getServerConfigStore() {
		return serverConfigStore;
	}

	@Override
	public AsyncPersister<UnsentReadReceipt> getUnsentReadReceiptsStore() {
		return unsentReadReceiptsStore;
	}

	@Override
	public AsyncPersister<WipedChat> getWipedChatStore() {
		return wipedChatStore;
	}

	@Override
	public AsyncPersister<SignatureFunction> getYoutubeSignatureStore() {
		return youtubeSignatureStore;
	}

}
