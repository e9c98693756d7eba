/*
 * Assembles a client's persistent stores. The constructor builds a MediaDatabaseHelper over the
 * supplied connection and wraps the helper's four DAO suppliers as cache-backed asynchronous
 * persisters on the given executor. getCaches adds these four to the base class's caches; the
 * screenshot recipient store is file-based, runs on the shared background executors and is not
 * part of getCaches.
 */
package com.ralvera;

import com.google.common.collect.Iterables;
import com.j256.ormlite.support.ConnectionSource;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;

public final class MediaDatabaseModule extends PersistentClientStore implements ClientComponent {
	private final AsyncPersister<ChatEntity> chatDao;
	private final AsyncPersister<DownloadedAttachment> attachmentDao;
	private final AsyncPersister<LocalContactInfo> contactDao;
	private final AsyncPersister<LocalRoomInfo> roomDao;

	private final AsyncPersister<AccountId> screenshotDao;
	private final ListeningExecutorService executor;

	public MediaDatabaseModule( CacheDirectories storage, Supplier<ConnectionSource> connectionSupplier, ListeningExecutorService executorSettings){
		this(storage, MediaDatabaseHelper.create(connectionSupplier, storage), executorSettings);
	}

	/**
	 * The private constructor lets the one helper go both to the base class and to the persisters
	 * below.
	 */
	private MediaDatabaseModule(CacheDirectories storage, final MediaDatabaseHelper database, ListeningExecutorService executorSettings){
		super(storage, database, executorSettings);
		this.executor = executorSettings;

		this.chatDao = AsyncPersister.of(CachePersister.create(database.chatDaoHolder), executor);
		this.attachmentDao = AsyncPersister.of(CachePersister.create(database.attachmentDaoHolder), executor);
		// Uses a file store named screenshots, not a database table, and BackgroundExecutors
		// instead of the given executor.
		this.screenshotDao = AsyncPersister.of(fileStore(AccountId.class, "screenshots"), BackgroundExecutors.getInstance());
		this.contactDao = AsyncPersister.of(CachePersister.create(database.contactDaoHolder), executor);
		this.roomDao = AsyncPersister.of(CachePersister.create(database.roomDaoHolder), executor);
	}

	@Override
	public Iterable<AsyncPersister<?>> getCaches(){
		// The base caches come first, followed by these four; screenshotDao is left out.
		return Iterables.concat(super.getCaches(), ImmutableSet.<AsyncPersister<?>>of(chatDao, attachmentDao, contactDao, roomDao));
	}

	/**
	 * The file-based store of the AccountIds owed a screenshot notification.
	 */
	@Override
	public AsyncPersister<AccountId> getScreenshotRecipientStore(){
		return screenshotDao;
	}

	@Override
	public AsyncPersister<DownloadedAttachment> getAttachmentStore(){
		return attachmentDao;
	}

	@Override
	public AsyncPersister<LocalContactInfo> getContactStore(){
		return contactDao;
	}

	@Override
	public AsyncPersister<LocalRoomInfo> getRoomStore(){
		return roomDao;
	}

	public AsyncPersister<ChatEntity> getChatStore(){
		return chatDao;
	}
}
