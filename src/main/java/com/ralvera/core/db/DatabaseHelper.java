/*
 * Declares the application's ORMLite schema on top of OrmLiteSchemeManager: sixteen DAO suppliers
 * over fifteen entity classes, all drawing their connection from this helper, so creating any DAO
 * first passes through the manager's one-time initialization. The manager calls createSchema for a
 * fresh database, and upgradeSchema or downgradeSchema when the stored version differs from
 * DATABASE_VERSION; those two add the tables introduced in versions 2 to 5. Every table creation
 * goes through createTable, which uses createTableIfNotExists, so running a step against a table
 * that already exists does nothing.
 */
package com.ralvera.core.db;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.ralvera.client.cache.store.MessageToMediaItem;
import com.ralvera.client.cache.store.PersistentAttachment;
import com.ralvera.client.cache.store.PersistentChatMessage;
import com.ralvera.client.cache.store.PersistentPreview;
import com.ralvera.client.cache.store.PersistentUploadData;
import com.ralvera.client.chat.UnsentReadReceipt;
import com.ralvera.client.chat.WipedChat;
import com.ralvera.client.cookie.PersistentCookie;
import com.ralvera.client.facebook.FacebookFriend;
import com.ralvera.client.facebook.FacebookInvite;
import com.ralvera.client.media.MediaItem;
import com.ralvera.client.media.storage.backend.MediaStorageEntry;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.core.struct.TCallRecord;
import com.ralvera.core.struct.TContactEJ;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.ralvera.AccountId;
import com.ralvera.FlakeId;

public class DatabaseHelper extends OrmLiteSchemeManager {
	/**
	 * Schema version written to the metadata table; raising it takes a matching branch in
	 * upgradeSchema, or existing databases at the old version get no new table.
	 */
	private static final long DATABASE_VERSION = 5;

	private static final Logger log = LoggerFactory.getLogger(DatabaseHelper.class);

	/**
	 * Memoized wrapper around this helper: the first get runs the manager's initialization check,
	 * and later gets return the cached ConnectionSource without touching the lock.
	 */
	private final Supplier<ConnectionSource> connectionSource;
	/**
	 * Both this and userAccountDaoSupplier map TAccountFull, so they address the same table, and
	 * creating or dropping it through the second one meets a table already handled.
	 */
	private final DAOSupplier<TAccountFull, AccountId> accountDaoSupplier;
	private final DAOSupplier<TAccountFull, AccountId> userAccountDaoSupplier;
	private final DAOSupplier<PersistentChatMessage, Long> chatMessageDaoSupplier;
	private final DAOSupplier<PersistentAttachment, FlakeId> attachmentDaoSupplier;
	private final DAOSupplier<PersistentPreview, FlakeId> previewDaoSupplier;
	private final DAOSupplier<MediaItem, String> mediaItemDaoSupplier;
	private final DAOSupplier<MediaStorageEntry, Long> mediaStorageEntryDaoSupplier;
	private final DAOSupplier<PersistentUploadData, String> uploadDataDaoSupplier;
	private final DAOSupplier<FacebookFriend, String> facebookFriendDAOSupplier;
	private final DAOSupplier<FacebookInvite, String> facebookInviteDAOSupplier;
	private final DAOSupplier<TContactEJ, AccountId> contactDaoSupplier;
	private final DAOSupplier<PersistentCookie, String> cookieDaoSupplier;
	private final DAOSupplier<MessageToMediaItem, Long> messageToMediaItemDaoSupplier;
	private final DAOSupplier<TCallRecord, Long> callRecordsDaoSupplier;
	private final DAOSupplier<UnsentReadReceipt, AccountId> unsentReadReceiptRequestsDAOSupplier;
	private final DAOSupplier<WipedChat, AccountId> wipedChatsDAOSupplier;

	/**
	 * The raw supplier goes to the manager, which memoizes it; the helper itself is the connection
	 * supplier handed to every DAO supplier, so building a DAO cannot skip schema setup.
	 */
	protected DatabaseHelper(Supplier<ConnectionSource> connectionSupplier) {
		super(connectionSupplier, DATABASE_VERSION);

		// Suppliers.memoize caches only a successful result; if initialization throws, nothing is
		// cached and the next get tries again.
		this.connectionSource = Suppliers.memoize(this);
		this.accountDaoSupplier = DAOSupplier.of(this.connectionSource, TAccountFull.class);
		this.userAccountDaoSupplier = DAOSupplier.of(this.connectionSource, TAccountFull.class);
		this.chatMessageDaoSupplier = DAOSupplier.of(this.connectionSource, PersistentChatMessage.class);
		this.attachmentDaoSupplier = DAOSupplier.of(this.connectionSource, PersistentAttachment.class);
		this.previewDaoSupplier = DAOSupplier.of(this.connectionSource, PersistentPreview.class);
		this.mediaItemDaoSupplier = DAOSupplier.of(this.connectionSource, MediaItem.class);
		this.mediaStorageEntryDaoSupplier = DAOSupplier.of(this.connectionSource, MediaStorageEntry.class);
		this.uploadDataDaoSupplier = DAOSupplier.of(this.connectionSource, PersistentUploadData.class);
		this.facebookFriendDAOSupplier = DAOSupplier.of(this.connectionSource, FacebookFriend.class);
		this.facebookInviteDAOSupplier = DAOSupplier.of(this.connectionSource, FacebookInvite.class);
		this.contactDaoSupplier = DAOSupplier.of(this.connectionSource, TContactEJ.class);
		this.cookieDaoSupplier = DAOSupplier.of(this.connectionSource, PersistentCookie.class);
		// These four take the helper directly rather than the memoized field, so each DAO they
		// build goes through getConnectionSource and its synchronized check; they still end up
		// with the same underlying ConnectionSource.
		this.messageToMediaItemDaoSupplier = DAOSupplier.of(this, MessageToMediaItem.class);
		this.callRecordsDaoSupplier = DAOSupplier.of(this, TCallRecord.class);
		this.unsentReadReceiptRequestsDAOSupplier = DAOSupplier.of(this, UnsentReadReceipt.class);
		this.wipedChatsDAOSupplier = DAOSupplier.of(this, WipedChat.class);
	}

	public static DatabaseHelper of(Supplier<ConnectionSource> connectionSupplier) {
		return new DatabaseHelper(connectionSupplier);
	}

	/**
	 * Runs only when no metadata table exists yet, inside the manager's transaction;
	 * getConnectionSource here does not restart initialization because the caller has already set
	 * the flag.
	 */
	@Override
	protected void createSchema() throws SQLException {
		ConnectionSource connection = getConnectionSource();

		createTable(connection, this.accountDaoSupplier);
		// Second request for the TAccountFull table; createTableIfNotExists makes it a no-op.
		createTable(connection, this.userAccountDaoSupplier);
		createTable(connection, this.contactDaoSupplier);
		createTable(connection, this.previewDaoSupplier);
		createTable(connection, this.attachmentDaoSupplier);
		createTable(connection, this.uploadDataDaoSupplier);
		createTable(connection, this.callRecordsDaoSupplier);

		createTable(connection, this.mediaStorageEntryDaoSupplier);
		createTable(connection, this.mediaItemDaoSupplier);
		createTable(connection, this.messageToMediaItemDaoSupplier);
		createTable(connection, this.chatMessageDaoSupplier);

		createTable(connection, this.cookieDaoSupplier);

		createTable(connection, this.facebookFriendDAOSupplier);
		createTable(connection, this.facebookInviteDAOSupplier);

		createTable(connection, this.unsentReadReceiptRequestsDAOSupplier);

		createTable(connection, this.wipedChatsDAOSupplier);
	}

	/**
	 * Walks each version from the stored one up to the code's, creating the table that version
	 * introduced. Example: stored 3, code 5 visits 3, 4 and 5, skipping the existing wiped chats
	 * table, then creating the Facebook friend and invite tables. Versions with no branch, such as
	 * 1, change nothing.
	 */
	@Override
	protected void upgradeSchema(final long currentVersion, final long oldVersion) throws SQLException {
		// Both bounds are inclusive, so the stored version's own step runs again;
		// createTableIfNotExists skips that table because it already exists.
		for (long version = oldVersion; version <= currentVersion; version++) {
			if (version == 2) {
				createTable(getConnectionSource(), this.unsentReadReceiptRequestsDAOSupplier);
			} else if (version == 3) {
				createTable(getConnectionSource(), this.wipedChatsDAOSupplier);
			} else if (version == 4) {
				createTable(getConnectionSource(), this.facebookFriendDAOSupplier);
			} else if (version == 5) {
				createTable(getConnectionSource(), this.facebookInviteDAOSupplier);
			}
		}
	}

	/**
	 * Reuses the upgrade loop with the arguments swapped, walking from the code's version up to
	 * the stored one. Example: stored 7, code 5 visits 5, 6 and 7, which at most creates the
	 * Facebook invite table if it is missing; no table is dropped.
	 */
	@Override
	protected void downgradeSchema(final long currentVersion, final long previousVersion) throws SQLException {
		upgradeSchema(previousVersion, currentVersion);
	}

	/**
	 * Builds each DAO only to read its entity class, then drops that table; the true flag makes
	 * TableUtils ignore errors, so a missing table or the repeated TAccountFull drop does not stop
	 * the rest.
	 */
	@Override
	protected void dropSchema() throws SQLException {
		final ConnectionSource connection = getConnectionSource();
		TableUtils.dropTable(connection, this.accountDaoSupplier.get().getDataClass(), true);
		TableUtils.dropTable(connection, this.userAccountDaoSupplier.get().getDataClass(), true);
		TableUtils.dropTable(connection, this.contactDaoSupplier.get().getDataClass(), true);
		TableUtils.dropTable(connection, this.previewDaoSupplier.get().getDataClass(), true);
		TableUtils.dropTable(connection, this.attachmentDaoSupplier.get().getDataClass(), true);
		TableUtils.dropTable(connection, this.callRecordsDaoSupplier.get().getDataClass(), true);

		TableUtils.dropTable(connection, this.chatMessageDaoSupplier.get().getDataClass(), true);
		TableUtils.dropTable(connection, this.mediaItemDaoSupplier.get().getDataClass(), true);
		TableUtils.dropTable(connection, this.mediaStorageEntryDaoSupplier.get().getDataClass(), true);
		TableUtils.dropTable(connection, this.uploadDataDaoSupplier.get().getDataClass(), true);
		TableUtils.dropTable(connection, this.cookieDaoSupplier.get().getDataClass(), true);

		TableUtils.dropTable(connection, this.facebookFriendDAOSupplier.get().getDataClass(), true);
		TableUtils.dropTable(connection, this.facebookInviteDAOSupplier.get().getDataClass(), true);

		TableUtils.dropTable(connection, this.messageToMediaItemDaoSupplier.get().getDataClass(), true);
		TableUtils.dropTable(connection, this.unsentReadReceiptRequestsDAOSupplier.get().getDataClass(), true);

		TableUtils.dropTable(connection, this.wipedChatsDAOSupplier.get().getDataClass(), true);
	}

	/**
	 * Generic over any DAO supplier so one helper serves every entity type; an SQLException from
	 * table creation propagates and, inside the manager's transaction, stops the remaining steps.
	 */
	private static void createTable(ConnectionSource connection, Supplier<? extends Dao<?, ?>> daoSupplier) throws SQLException {
		Dao<?, ?> dao = daoSupplier.get();
		log.debug("Creating table for " + toString(dao) + "...");
		TableUtils.createTableIfNotExists(connection, dao.getDataClass());
		log.debug("Table created!");
	}

	/**
	 * Static helper for log text, not an override of Object.toString; for a MediaItem DAO it
	 * yields Dao<MediaItem>.
	 */
	public static String toString(Dao<?, ?> dao) {
		return "Dao<" + dao.getDataClass().getSimpleName() + ">";
	}

	/**
	 * Getters hand out the shared supplier instances; each get on one asks DaoManager for the DAO
	 * against the helper's connection.
	 */
	public DAOSupplier<TAccountFull, AccountId> getAccountDaoSupplier() {
		return accountDaoSupplier;
	}

	public DAOSupplier<PersistentAttachment, FlakeId> getAttachmentDaoSupplier() {
		return attachmentDaoSupplier;
	}

	public DAOSupplier<TCallRecord, Long> getCallRecordsDaoSupplier() {
		return callRecordsDaoSupplier;
	}

	public DAOSupplier<PersistentChatMessage, Long> getChatMessageDaoSupplier() {
		return chatMessageDaoSupplier;
	}

	public DAOSupplier<TContactEJ, AccountId> getContactDaoSupplier() {
		return contactDaoSupplier;
	}

	public DAOSupplier<PersistentCookie, String> getCookieDaoSupplier() {
		return cookieDaoSupplier;
	}

	public DAOSupplier<FacebookFriend, String> getFacebookFriendDAOSupplier() {
		return facebookFriendDAOSupplier;
	}

	public DAOSupplier<FacebookInvite, String> getFacebookInviteDAOSupplier() {
		return facebookInviteDAOSupplier;
	}

	public DAOSupplier<MediaItem, String> getMediaItemDaoSupplier() {
		return mediaItemDaoSupplier;
	}

	public DAOSupplier<MediaStorageEntry, Long> getMediaStorageEntryDaoSupplier() {
		return mediaStorageEntryDaoSupplier;
	}

	public DAOSupplier<MessageToMediaItem, Long> getMessageToMediaItemDaoSupplier() {
		return messageToMediaItemDaoSupplier;
	}

	public DAOSupplier<PersistentPreview, FlakeId> getPreviewDaoSupplier() {
		return previewDaoSupplier;
	}

	public DAOSupplier<UnsentReadReceipt, AccountId> getUnsentReadReceiptRequestsDAOSupplier() {
		return unsentReadReceiptRequestsDAOSupplier;
	}

	public DAOSupplier<PersistentUploadData, String> getUploadDataDaoSupplier() {
		return uploadDataDaoSupplier;
	}

	public DAOSupplier<TAccountFull, AccountId> getUserAccountDaoSupplier() {
		return userAccountDaoSupplier;
	}

	public DAOSupplier<WipedChat, AccountId> getWipedChatsDAOSupplier() {
		return wipedChatsDAOSupplier;
	}
}
