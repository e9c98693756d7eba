/*
 * Builds every persister of one client store from a database helper and the cache directories, and
 * hands each out through the ClientStore getters. Most persisters wrap a DAO-backed cache
 * persister in an AsyncPersister on databaseExecutor, a single daemon thread, so their database
 * work runs one task at a time in submission order. Movies, the watch list and contact statuses
 * run on the shared default background executor instead. Options, server config, signatures, the
 * watch list and contact statuses are JSON files. Chat and room message persisters are built anew
 * on each call over the tables held by the two message holders.
 */
package com.ralvera;

import static com.ralvera.Checks.checkNotNull;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.ralvera.client.cookie.PersistentCookie;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.struct.TContactEJ;
import com.ralvera.core.struct.TFullOption;
import com.ralvera.core.struct.TRoomMessage;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.ralvera.core.struct.TAccountFull;

public class PersistentClientStore extends AbstractCacheManager {

	private final MessageStoreHolder messageHolder;
	private final AsyncPersister<TAccountFull> accounts;
	private final AsyncPersister<TContactEJ> contacts;
	private final AsyncPersister<FullAttachment> attachments;
	private final AsyncPersister<ServerConfig> serverConfigs;
	private final AsyncPersister<PersistentCookie> cookies;
	private final MediaItemStoreHolder mediaItemHolder;
	private final AsyncPersister<Playlist2> playlists;
	private final AsyncPersister<SignatureFunction> signatures;
	private final AsyncPersister<UnsentReceipt> unsentReceipts;
	private final AsyncPersister<WipedChat> wipedChats;
	private final AsyncPersister<AvatarAlbumEntity> avatarAlbums;
	private final AsyncPersister<Movie> movies;
	private final AsyncPersister<VideoCookie> videoCookies;
	private final AsyncPersister<FeedMovies> feedMovies;
	private final AsyncPersister<WatchListOperation> watchLists;
	private final AsyncPersister<MovieDownload> movieDownloads;
	private final AsyncPersister<ContactStatusOperation> contactStatuses;
	private final AsyncPersister<UnsentMovieViewData> unsentMovieViews;
	private final AsyncPersister<TFullOption> options;

	private final AppDatabaseHelper dbHelper;
	private final RoomMessageStoreHolder roomMessageHolder;
	private final AsyncPersister<TransactionEntity> transactions;
	private final AsyncPersister<RoomReceipt> roomReceipts;
	private final AsyncPersister<RoomState> roomStates;

	/**
	 * Field initializers run after the super constructor returns and before the constructor body,
	 * so the body can already use this executor. The executor passed to the constructor is used
	 * only for the restore, persist and cleanup tasks of the base class.
	 */
	public final ListeningExecutorService databaseExecutor = BackgroundExecutors.wrap(
			Executors.newSingleThreadExecutor(
					NamedThreadFactory.createDaemon("Database Worker", true)));

	public PersistentClientStore(final CacheDirectories directories, final AppDatabaseHelper dbHelper, ListeningExecutorService executor) {
		// The database's creation time becomes the store version read by initialize().
		super(directories, executor, dbHelper.createdAtSupplier);
		this.dbHelper = checkNotNull(dbHelper);
		this.transactions = AsyncPersister.of(CachePersister.create(dbHelper.transactionDao), this.databaseExecutor);
		this.accounts = AsyncPersister.of(new AccountStore(dbHelper.accountDao, dbHelper.userAccountDao), this.databaseExecutor);
		this.contacts = AsyncPersister.of(CachePersister.create(dbHelper.tContactDao), this.databaseExecutor);

		// This one AttachmentStore instance backs the attachments persister, and its inner store
		// is handed to both message holders.
		AttachmentStore attachmentStore = new AttachmentStore(dbHelper.attachmentDao, dbHelper.previewDao);
		this.attachments = AsyncPersister.of(attachmentStore, this.databaseExecutor);
		this.messageHolder = new MessageStoreHolder(  dbHelper.chatMessageDao, dbHelper.messageMediaDao, dbHelper.callRecordDao, dbHelper.unsentAttachmentDao, attachmentStore, dbHelper.transactionDao, dbHelper.mediaItemDao, this.databaseExecutor);
		this.roomMessageHolder = new RoomMessageStoreHolder( dbHelper.roomMessageDao, dbHelper.messageMediaDao, dbHelper.unsentAttachmentDao, attachmentStore, dbHelper.mediaItemDao, this.databaseExecutor);

		this.cookies = AsyncPersister.of(CachePersister.create(dbHelper.cookieDao), databaseExecutor);
		// Server config and signatures use configFileStore, which writes into the server-wide config
		// directory, so all users on a server share them.
		this.serverConfigs = AsyncPersister.of(configFileStore(ServerConfig.class, "server_config.dat"), databaseExecutor);
		this.signatures = AsyncPersister.of(configFileStore(SignatureFunction.class, "signature.dat"), databaseExecutor);
		// Options use a versioned JSON file in the per-user cache directory, so they are removed
		// when the cache directory is cleaned up.
		File file = new File(directories.getCacheDir().getAbsoluteFile(), "options.dat");
		this.options = AsyncPersister.of(new VersionedJsonFilePersister<>(file, TFullOption.class), databaseExecutor);
		// Playlist rows are stored as PlaylistStorageEntry and mapped to Playlist2 through its
		// isomorphism.
		this.playlists = AsyncPersister.of(ProxyPersister.create(CachePersister.create(dbHelper.playlistStorageDao), PlaylistStorageEntry.isomorphism), databaseExecutor);
		this.mediaItemHolder = new MediaItemStoreHolder(dbHelper.mediaItemDao, dbHelper.mediaStorageDao, this.databaseExecutor);
		this.unsentReceipts = AsyncPersister.of(CachePersister.create(dbHelper.unsentReceiptDao), databaseExecutor);
		this.roomReceipts = AsyncPersister.of(CachePersister.create(dbHelper.roomReceiptDao), databaseExecutor);

		this.wipedChats = AsyncPersister.of(CachePersister.create(dbHelper.wipedChatDao), databaseExecutor);
		this.avatarAlbums = AsyncPersister.of(CachePersister.create(dbHelper.avatarAlbumDao), databaseExecutor);
		Persister<Movie> persister = CachePersister.create(dbHelper.movieDao);
		// MediaRepository also receives the user account, remote file and video DAOs. The
		// resulting persister runs on the shared background executor, not on databaseExecutor.
		Persister<Movie> repository = MediaRepository.create(persister, dbHelper.userAccountDao, dbHelper.remoteFileDao, dbHelper.videoDao);
		this.movies = AsyncPersister.of(repository, BackgroundExecutors.defaultExecutor());
		this.feedMovies = AsyncPersister.of(CachePersister.create(dbHelper.feedMovieDao), databaseExecutor);
		this.videoCookies = AsyncPersister.of(CachePersister.create(dbHelper.videoCookieDao), databaseExecutor);
		// fileStore puts the file in the per-user cache directory, unlike configFileStore.
		this.watchLists = AsyncPersister.of(fileStore(WatchListOperation.class, "watch_list.dat"), BackgroundExecutors.defaultExecutor());
		this.movieDownloads = AsyncPersister.of(CachePersister.create(dbHelper.movieDownloadDao), databaseExecutor);
		// Contact statuses, like the watch list, are a per-user JSON file served by the default
		// background executor.
		this.contactStatuses = AsyncPersister.of(fileStore(ContactStatusOperation.class, "contact_status.dat"), BackgroundExecutors.defaultExecutor());
		this.unsentMovieViews = AsyncPersister.of(CachePersister.create(dbHelper.unsentMovieViewDao), databaseExecutor);
		this.roomStates = AsyncPersister.of(CachePersister.create(dbHelper.roomStateDao), databaseExecutor);
	}

	private <T> JsonFilePersister<T> configFileStore(Class<? extends T> storedType, String name) {
		// The path is the config directory plus the name, so every user of the same server reads
		// and writes the same file.
		String fileName = this.directories.getConfigDir().getAbsolutePath() + File.separator + name;
		return new JsonFilePersister<>(new File(fileName), storedType);
	}

	@Override
	public final AsyncPersister<Movie> getMovies() {
		return this.movies;
	}

	@Override
	public final AsyncPersister<FeedMovies> getFeedMovies() {
		return this.feedMovies;
	}

	@Override
	public final AsyncPersister<VideoCookie> getVideoCookies() {
		return this.videoCookies;
	}

	@Override
	public final AsyncPersister<TFullOption> getOptions() {
		return this.options;
	}

	@Override
	public final AsyncPersister<WatchListOperation> getWatchList() {
		return this.watchLists;
	}

	@Override
	public final AsyncPersister<MovieDownload> getMovieDownloads() {
		return this.movieDownloads;
	}

	@Override
	public final AsyncPersister<UnsentMovieViewData> getUnsentMovieViews() {
		return this.unsentMovieViews;
	}

	@Override
	public final AsyncPersister<RoomState> getRoomStates() {
		return this.roomStates;
	}

	public final <T> JsonFilePersister<T> fileStore(Class<? extends T> storedType, String name) {
		File configDir = this.directories.getCacheDir().getAbsoluteFile();
		File file = new File(configDir, name);
		return new JsonFilePersister<>(file, storedType);
	}

	@Override
	public final Set<StorageType> getMediaItemKeys() {
		// Returns the key set of the map held at call time. createMediaItemCache swaps in a new
		// map instead of adding to this one, so a set taken earlier does not show types added
		// later.
		Map<StorageType, TypedMediaStore> map = this.mediaItemHolder.mediaItemCache.storesByType;
		return map.keySet();
	}

	@Override
	public final Optional<AsyncPersister<MediaItem>> getMediaItemStream(StorageType type) {
		MediaItemStoreHolder mediaItemCache = this.mediaItemHolder;
		// Absent when no store is registered for the type. Otherwise it is a new AsyncPersister
		// over the registered store, on the media holder's executor.
		return Optional.fromNullable(mediaItemCache.mediaItemCache.storesByType.get(type))
				.transform(mediaItemCache.mediaItemTransform);
	}

	@Override
	public final AsyncPersister<PersistentChatMessage> getChatMessages(
			AccountId accRight, AccountId accLeft) {
		// An absent whisper flag is what selects both kinds of chat; the overload below passes
		// Optional.of to narrow it to one.
		return chatMessages(new ChatMessagesBetween(this.messageHolder.store.chatMessageDao, accRight, accLeft, Optional.<Boolean>absent()));
	}

	@Override
	public final AsyncPersister<PersistentChatMessage> getChatMessages(
			AccountId accRight, AccountId accLeft, boolean whisper) {
		return chatMessages(new ChatMessagesBetween(this.messageHolder.store.chatMessageDao, accRight, accLeft, Optional.of(whisper)));
	}

	@Override
	public final AsyncPersister<PersistentChatMessage> getChatStorage(
			AccountId accRight, AccountId accLeft, boolean whisper) {
		// Both pending getters go through the same decoration as the history, so resending a
		// stored message carries its attachments and media with it.
		return chatMessages(PendingChatMessages.ofChat(this.messageHolder.store.chatMessageDao, accRight, accLeft, whisper));
	}

	@Override
	public final AsyncPersister<PersistentChatMessage> getPendingMessages() {
		return chatMessages(PendingChatMessages.all(this.messageHolder.store.chatMessageDao));
	}

	/**
	 * A new persister on each call over the given rows of chat_messages, with the attachment,
	 * media, call record and transaction rows of each message stored along with it.
	 */
	private AsyncPersister<PersistentChatMessage> chatMessages(Persister<PersistentChatMessage> rows) {
		// Every chat persister shares the message holder's executor, here databaseExecutor, so
		// chat reads and writes queue behind all other database work on that thread.
		return AsyncPersister.of(this.messageHolder.store.wrapMessageStore(rows), this.messageHolder.executor);
	}

	@Override
	public final AsyncPersister<TRoomMessage> getRoomMessages(FlakeId roomId) {
		RoomMessageStoreHolder messageHolder = this.roomMessageHolder;
		RoomMessageStore messageStore = messageHolder.store;
		// A RoomStore limited to the room is decorated with attachments and media, then proxied to
		// TRoomMessage through the isomorphism.
		RoomStore innerStore =
				new RoomStore(messageStore.roomMessageDao, roomId);
		Persister<PersistentRoomMessage> wrap = messageStore.wrapRoomMessageStore(innerStore);
		ProxyPersister<TRoomMessage, PersistentRoomMessage> persister =
				ProxyPersister.create(wrap, PersistentRoomMessage.isomorphism);

		return AsyncPersister.of(persister, messageHolder.executor);
	}

	@Override
	public final AsyncPersister<MediaItem> createMediaItemCache(StorageType type) {
		MediaItemStoreHolder mediaItemCache = this.mediaItemHolder;
		MediaStore2 mediaStore = mediaItemCache.mediaItemCache;
		// Reuses the reference and item DAOs of the existing MediaStore2, so the new type's store
		// works on the same tables as the others.
		Supplier<? extends Dao<MediaStorageEntry, Long>> mediaStorageDao = mediaStore.referenceSource;
		MediaReferenceStore mediaReferenceStore = new MediaReferenceStore(type, mediaStorageDao);
		Supplier<? extends Dao<MediaItem, String>> mediaItemDao = mediaStore.daoProvider;
		TypedMediaStore typedMediaStore = new TypedMediaStore(mediaReferenceStore, mediaItemDao);
		// Replaces the map with a copy plus the new entry. ImmutableMap.Builder.build throws
		// IllegalArgumentException when the type is already registered, so each type can be added
		// only once.
		mediaStore.storesByType = ImmutableMap.<StorageType, TypedMediaStore>builder()
				.putAll(mediaStore .storesByType)
				.put(type, typedMediaStore)
				.build();

		ListeningExecutorService executor = mediaItemCache.executor;
		// Returned directly rather than through mediaItemTransform. A later getMediaItemStream for
		// this type gives another AsyncPersister over the same TypedMediaStore.
		return new AsyncPersister<MediaItem>(typedMediaStore, executor);
	}

	@Override
	public final AsyncPersister<PersistentRoomMessage> getPersistentRoomMessages(FlakeId roomId) {
		RoomMessageStoreHolder roomHolder = this.roomMessageHolder;
		RoomMessageStore messageStore = roomHolder.store;
		// Unlike getRoomMessages, no isomorphism is applied, so callers get PersistentRoomMessage
		// rows for the room through RoomMessageStore2.
		RoomMessageStore2 roomStore = new RoomMessageStore2(messageStore.roomMessageDao, roomId);
		Persister<PersistentRoomMessage> trm = messageStore.wrapRoomMessageStore(roomStore);

		return AsyncPersister.of(trm, roomHolder.executor);
	}

	@Override
	public Iterable<AsyncPersister<?>> getCaches() {
		// A new list on each call, holding only the persisters fixed at construction. The chat and
		// room persisters built per call are not in it, so cleanupDirectories reaches their tables
		// only through the holders listed here.
		return Arrays.<AsyncPersister<?>>asList(
				this.accounts, this.messageHolder, this.contacts, this.attachments, this.cookies,
				this.serverConfigs, this.mediaItemHolder, this.playlists, this.signatures,
				this.unsentReceipts, this.wipedChats, this.transactions, this.avatarAlbums, this.movies,
				this.videoCookies, this.options, this.feedMovies, this.watchLists, this.movieDownloads, this.contactStatuses,
				this.roomStates, this.roomReceipts, this.unsentMovieViews
		);
	}
	@Override
	public final AsyncPersister<TAccountFull> getAccounts() {
		return this.accounts;
	}

	@Override
	public final AsyncPersister<TContactEJ> getContacts() {
		return this.contacts;
	}

	@Override
	public final AsyncPersister<ContactStatusOperation> getContactStatusOperations() {
		return this.contactStatuses;
	}

	@Override
	public final AsyncPersister<FullAttachment> getAttachments() {
		return this.attachments;
	}

	@Override
	public final AsyncPersister<PersistentCookie> getCookies() {
		return this.cookies;
	}

	@Override
	public final AsyncPersister<ServerConfig> getServerConfigs() {
		return this.serverConfigs;
	}

	@Override
	public final AsyncPersister<SignatureFunction> getSignatures() {
		return this.signatures;
	}

	@Override
	public final AsyncPersister<Playlist2> getPlaylists() {
		return this.playlists;
	}

	@Override
	public final AsyncPersister<PersistentChatMessage> getAllChatMessages() {
		MessageStoreHolder messageHolder = this.messageHolder;
		MessageStore messageStore = messageHolder.store;
		// The resolver spans the whole chat message table and matches incoming messages to rows by
		// server or XMPP id. The result is decorated like the per-chat persisters and runs on the
		// same executor.
		MessageKeyResolver innerStore = new MessageKeyResolver(messageStore.chatMessageDao);
		Persister<PersistentChatMessage> messagePersister = messageStore.wrapMessageStore(innerStore);

		return AsyncPersister.of(messagePersister, messageHolder.executor);
	}

	@Override
	public final AsyncPersister<UnsentReceipt> getUnsentReceipts() {
		return this.unsentReceipts;
	}

	@Override
	public final AsyncPersister<RoomReceipt> getRoomReceipts() {
		return this.roomReceipts;
	}

	@Override
	public final AsyncPersister<WipedChat> getWipedChats() {
		return this.wipedChats;
	}

	@Override
	public final AsyncPersister<TransactionEntity> getTransactions() {
		return this.transactions;
	}

	@Override
	public final AsyncPersister<AvatarAlbumEntity> getAvatarAlbums() {
		return this.avatarAlbums;
	}

}
