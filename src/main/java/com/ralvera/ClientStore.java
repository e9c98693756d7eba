package com.ralvera;

import com.google.common.base.Optional;
import com.ralvera.client.cookie.PersistentCookie;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.struct.TContactEJ;
import com.ralvera.core.struct.TFullOption;
import com.ralvera.core.struct.TRoomMessage;

import java.util.Set;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.core.struct.TAccountFull;

/**
 * Entry point to every persisted store of the client, plus listener restore, persist and cleanup.
 */
public interface ClientStore {

	AsyncPersister<TAccountFull> getAccounts();

	AsyncPersister<PersistentChatMessage> getAllChatMessages();

	AsyncPersister<FullAttachment> getAttachments();

	AsyncPersister<AvatarAlbumEntity> getAvatarAlbums();

	AsyncPersister<RoomState> getRoomStates();

	AsyncPersister<TContactEJ> getContacts();

	AsyncPersister<ContactStatusOperation> getContactStatusOperations();

	AsyncPersister<PersistentCookie> getCookies();

	/**
	 * Returns persister for all known movies.
	 * @return movie persister.
	 */
	AsyncPersister<Movie> getMovies();

	AsyncPersister<FeedMovies> getFeedMovies();

	AsyncPersister<VideoCookie> getVideoCookies();

	/**
	 * Returns persister for watch list.
	 * @return watch list persister.
	 */
	AsyncPersister<WatchListOperation> getWatchList();

	/**
	 * Returns persister for movie downloads.
	 * @return persister for movie downloads.
	 */
	AsyncPersister<MovieDownload> getMovieDownloads();

	AsyncPersister<UnsentMovieViewData> getUnsentMovieViews();

	/**
	 * Returns persister for local options.
	 * @return persister for local options.
	 */
	AsyncPersister<TFullOption> getOptions();

	/**
	 * Each call builds a new persister limited to the given room.
	 */
	AsyncPersister<PersistentRoomMessage> getPersistentRoomMessages(
			FlakeId roomId);

	AsyncPersister<Playlist2> getPlaylists();

	/**
	 * Each call builds a new persister for the history between the two accounts (both kinds of
	 * chat, oldest first; see {@link ChatMessagesBetween}).
	 */
	AsyncPersister<PersistentChatMessage> getChatMessages(
			AccountId accRight, AccountId accLeft);

	/**
	 * The history of one chat: between the two accounts, of the plain chat or of the whisper chat,
	 * oldest first.
	 */
	AsyncPersister<PersistentChatMessage> getChatMessages(
			AccountId accRight, AccountId accLeft, boolean whisper);

	/**
	 * The outgoing messages of one chat that the server never took (no server id, status failed),
	 * kept apart from the history so they survive a restart and can be sent again; matched by
	 * their XMPP id (see {@link PendingChatMessages}).
	 */
	AsyncPersister<PersistentChatMessage> getChatStorage(
			AccountId accRight, AccountId accLeft, boolean whisper);

	/**
	 * The outgoing messages of every chat that the server never took (see getChatStorage).
	 */
	AsyncPersister<PersistentChatMessage> getPendingMessages();

	AsyncPersister<UnsentReceipt> getUnsentReceipts();

	AsyncPersister<RoomReceipt> getRoomReceipts();

	AsyncPersister<TRoomMessage> getRoomMessages(FlakeId roomId);

	AsyncPersister<ServerConfig> getServerConfigs();

	AsyncPersister<SignatureFunction> getSignatures();

	/**
	 * Absent when no cache for the type has been created through createMediaItemCache.
	 */
	Optional<AsyncPersister<MediaItem>> getMediaItemStream(StorageType type);

	/**
	 * Adds the type to the keys returned by getMediaItemKeys.
	 */
	AsyncPersister<MediaItem> createMediaItemCache(StorageType type);

	Set<StorageType> getMediaItemKeys();

	AsyncPersister<WipedChat> getWipedChats();

	AsyncPersister<TransactionEntity> getTransactions();

	/**
	 * Adds a cache listener; if the store is already initialized, the listener is restored right away.
	 * @param storableObject cache listener.
	 */
	void registerListener(Syncable storableObject);
	
	/**
	 * Adds a cache listener that is restored on initialization and persisted by {@link #persistAll()}.
	 * @param storableObject object with restore and store operation to be executed.
	 */
	void addListener(Syncable storableObject);

	/**
	 * Restores all registered listeners and loads the store version.
	 * @return a future that finishes after all registered listeners are restored and the version is loaded.
	 */
	ListenableFuture<Void> initialize();
	
	/**
	 * Persists all registered listeners.
	 * @return a future that finishes after all registered listeners are persisted.
	 */
	ListenableFuture<Void> persistAll();
	
	/**
	 * Clears every cache and then deletes the cache directories.
	 */
	ListenableFuture<Void> cleanupDirectories();

	CacheDirectories getDirectories();

	/**
	 * Time from construction until initialize() loads the stored version.
	 */
	Timestamp getVersion();
}
