/*
 * Creates and migrates the app's database schema through ORMLite and hands out a lazily built DAO
 * for each stored entity. Each public DaoSupplier field pairs an entity class with a connection
 * supplier. createTables, dropTables and downgrade all go through those fields, while upgrade
 * mixes table creation from entity classes (via createTable) with literal SQL (via execRawSql).
 * upgrade moves a stored version forward one step at a time up to DATABASE_VERSION; downgrade
 * instead drops and rebuilds every table. createdAtSupplier first forces the memoized connection
 * lookup and then requires the inherited createdAt value to be set.
 */
package com.ralvera;

import com.google.common.base.Suppliers;
import com.google.common.base.Supplier;
import com.ralvera.client.cookie.PersistentCookie;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.struct.MessageDeliveryStatus;
import com.ralvera.core.struct.TContactEJ;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.ralvera.core.struct.TAccountFull;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.dao.Dao;

public class AppDatabaseHelper
        extends OrmLiteSchemeManager
{
    private static final Logger logger = LoggerFactory.getLogger(AppDatabaseHelper.class);

    /**
     * Target schema version; the last upgrade step, case 25, takes a database from 25 to this
     * value, so adding a new step means raising this by one.
     */
    private static final int DATABASE_VERSION = 26;

    /**
     * Supplies the inherited createdAt timestamp, but only after the connection source has been
     * requested. createdAtSupplier wraps it in Suppliers.memoize, so after one successful call the
     * same Timestamp is returned without running this again.
     */
    final class HelperDatabaseSupplier
            implements Supplier<Timestamp>
    {
        private HelperDatabaseSupplier()
        {
        }

        @Override
        public final Timestamp get()
        {
            // Forces the one-time connection lookup before createdAt is read; because
            // connectionSupplier is memoized, the helper's own get() runs at most once across
            // every caller that goes through it.
            connectionSupplier.get();

            final Timestamp caret = createdAt;
            // A null createdAt fails this state check with the message shown. Guava's memoize does
            // not cache a thrown exception, so a later call to createdAtSupplier tries again.
            Checks.checkState(caret != null, "database schema was not initialised yet");

            return caret;
        }
    }

    /**
     * Memoized view of this helper as a Supplier<ConnectionSource>. The first eleven DAO suppliers
     * below share it, from accountDao through cookieDao, so their connection lookups reach the
     * helper's get() only once.
     */
    private final Supplier<ConnectionSource> connectionSupplier = Suppliers.memoize(this);

    public final DaoSupplier<TAccountFull, AccountId> accountDao = DaoSupplier.create(connectionSupplier, TAccountFull.class);

    public final DaoSupplier<UserAccount, AccountId> userAccountDao = DaoSupplier.create(connectionSupplier, UserAccount.class);

    public final DaoSupplier<PersistentChatMessage, Long> chatMessageDao = DaoSupplier.create(connectionSupplier, PersistentChatMessage.class);

    public final DaoSupplier<StoredAttachment, FlakeId> attachmentDao = DaoSupplier.create(connectionSupplier, StoredAttachment.class);

    public final DaoSupplier<PreviewAttachmentEntity, FlakeId> previewDao = DaoSupplier.create(connectionSupplier, PreviewAttachmentEntity.class);

    public final DaoSupplier<MediaItem, String> mediaItemDao = DaoSupplier.create(connectionSupplier, MediaItem.class);

    public final DaoSupplier<MediaStorageEntry, Long> mediaStorageDao = DaoSupplier.create(connectionSupplier, MediaStorageEntry.class);

    public final DaoSupplier<PlaylistStorageEntry, Long> playlistStorageDao = DaoSupplier.create(connectionSupplier, PlaylistStorageEntry.class);

    public final DaoSupplier<PersistentUploadData, String> unsentAttachmentDao = DaoSupplier.create(connectionSupplier, PersistentUploadData.class);

    public final DaoSupplier<TContactEJ, AccountId> tContactDao = DaoSupplier.create(connectionSupplier, TContactEJ.class);

    public final DaoSupplier<PersistentCookie, String> cookieDao = DaoSupplier.create(connectionSupplier, PersistentCookie.class);

    /**
     * From here on the DAO suppliers receive the helper itself rather than connectionSupplier, so
     * their connection lookups bypass the memoized wrapper.
     */
    public final DaoSupplier<MessageToMediaItem, Long> messageMediaDao = DaoSupplier.create(this, MessageToMediaItem.class);

    public final DaoSupplier<CallRecord2, Long> callRecordDao = DaoSupplier.create(this, CallRecord2.class);

    public final DaoSupplier<UnsentReceipt, AccountId> unsentReceiptDao = DaoSupplier.create(this, UnsentReceipt.class);

    public final DaoSupplier<WipedChat, AccountId> wipedChatDao = DaoSupplier.create(this, WipedChat.class);

    public final DaoSupplier<TransactionEntity, String> transactionDao = DaoSupplier.create(this, TransactionEntity.class);

    public final DaoSupplier<AvatarAlbumEntity, AccountId> avatarAlbumDao = DaoSupplier.create(this, AvatarAlbumEntity.class);

    /**
     * Declared among the DAO fields, but reading it only works once schema setup has populated
     * createdAt; see HelperDatabaseSupplier.
     */
    public final Supplier<Timestamp> createdAtSupplier = Suppliers.memoize(new HelperDatabaseSupplier());

    public final DaoSupplier<MovieEntity, Long> videoDao = DaoSupplier.create(this, MovieEntity.class);

    public final DaoSupplier<Movie, Long> movieDao = DaoSupplier.create(this, Movie.class);

    public final DaoSupplier<FeedMovies, String> feedMovieDao = DaoSupplier.create(this, FeedMovies.class);

    public final DaoSupplier<VideoCookie, Long> videoCookieDao = DaoSupplier.create(this, VideoCookie.class);

    public final DaoSupplier<RemoteFile, Long> remoteFileDao = DaoSupplier.create(this, RemoteFile.class);

    public final DaoSupplier<MovieDownload, Long> movieDownloadDao = DaoSupplier.create(this, MovieDownload.class);

    public final DaoSupplier<UnsentMovieViewData, AccountId> unsentMovieViewDao = DaoSupplier.create(this, UnsentMovieViewData.class);

    public final DaoSupplier<RoomState, FlakeId> roomStateDao = DaoSupplier.create(this, RoomState.class);

    public final DaoSupplier<PersistentRoomMessage, Long> roomMessageDao = DaoSupplier.create(this, PersistentRoomMessage.class);

    public final DaoSupplier<RoomReceipt, String> roomReceiptDao = DaoSupplier.create(this, RoomReceipt.class);

    // Runs a raw SQL statement on the writable connection.
    private static int execRawSql(final ConnectionSource connection, final String sql)
            throws SQLException
    {
        // The connection is borrowed from the source and released in finally, so it is returned
        // even when the statement throws. The int from executeStatement is ignored by every caller
        // in this class.
        final DatabaseConnection db = connection.getReadWriteConnection();
        try {
            return db.executeStatement(sql, DatabaseConnection.DEFAULT_RESULT_FLAGS);
        } finally {
            connection.releaseConnection(db);
        }
    }

    /**
     * Resolves the DAO through its supplier only to learn the entity class, then lets ORMLite
     * build the table from that class's annotations. The log label reads like Dao<MovieEntity>.
     */
    public static void createTable(final ConnectionSource source, final ValueSupplier<? extends Dao<?, ?>> dao)
            throws SQLException
    {
        final Dao<?, ?> targetDao = dao.get();

        final String daoAnnotation = String.format("Dao<%s>", targetDao.getDataClass().getSimpleName());
        logger.debug("Creating table for " + daoAnnotation + "...");
        // Only if absent: a step of upgrade() may create a table an earlier step already made
        // (unsent_receipts in steps 1 and 15).
        TableUtils.createTableIfNotExists(source, targetDao.getDataClass());
        logger.debug("Table created!");
    }

    /**
     * The public entry point always targets DATABASE_VERSION.
     */
    public AppDatabaseHelper(final Supplier<ConnectionSource> supplier)
    {
        this(supplier, DATABASE_VERSION);
    }

    private AppDatabaseHelper(final Supplier<ConnectionSource> supplier, int databaseVersion)
    {
        // Math.max keeps the version passed to the base class at or above DATABASE_VERSION; from
        // the public constructor both arguments are 26, so the result is 26.
        super(supplier, Math.max(DATABASE_VERSION, databaseVersion));
    }

    @Override
    public void createTables()
            throws SQLException
    {
        // Builds all 27 entity tables from their classes. Because createTable skips tables that
        // already exist, running this against a populated database leaves the existing tables as
        // they are.
        final ConnectionSource connection = getConnection();

        createTable(connection, accountDao);
        createTable(connection, userAccountDao);
        createTable(connection, tContactDao);
        createTable(connection, previewDao);
        createTable(connection, attachmentDao);
        createTable(connection, unsentAttachmentDao);
        createTable(connection, callRecordDao);
        createTable(connection, mediaStorageDao);
        createTable(connection, mediaItemDao);
        createTable(connection, messageMediaDao);
        createTable(connection, playlistStorageDao);
        createTable(connection, chatMessageDao);
        createTable(connection, cookieDao);
        createTable(connection, unsentReceiptDao);
        createTable(connection, wipedChatDao);
        createTable(connection, transactionDao);
        createTable(connection, avatarAlbumDao);
        createTable(connection, videoDao);
        createTable(connection, movieDao);
        createTable(connection, videoCookieDao);
        createTable(connection, remoteFileDao);
        createTable(connection, feedMovieDao);
        createTable(connection, movieDownloadDao);
        createTable(connection, unsentMovieViewDao);
        createTable(connection, roomStateDao);
        createTable(connection, roomMessageDao);
        createTable(connection, roomReceiptDao);
    }

    /**
     * Applies one step per version, keyed by the version being left. For example, with oldVersion
     * 23 and newVersion 26 the loop runs cases 23, 24 and 25, then stops at 26. A version with no
     * case, such as 6 or 13, only advances the counter. A SQLException from any step ends the loop
     * and propagates to the caller.
     */
    @Override
    public void upgrade(int newVersion, int oldVersion)
            throws SQLException
    {
        logger.info("Upgrading db from {} to {}...", oldVersion, newVersion);

        final ConnectionSource connection = getConnection();
        while (oldVersion < newVersion) {
            logger.debug("Upgrading db: Applying patch for version {}", oldVersion);

            switch (oldVersion) {

                case 1:      //catch upgrade from 1 to 2
                    createTable(connection, unsentReceiptDao);
                    break;

                case 2:      //catch upgrade from 2 to 3
                    createTable(connection, wipedChatDao);
                    break;

                case 3: {    //caught upgrade 3 to 4
                    // Created from literal SQL, not an entity class; step 10 later drops this
                    // table together with the one from step 4.
                    execRawSql(connection, "CREATE TABLE `facebook` (`created` BIGINT, `facebook_id` VARCHAR, `name` VARCHAR, `invited` SMALLINT, `wiper` SMALLINT, PRIMARY KEY(facebook_id));");
                    break;
                }

                case 4: {    //catch upgrade from 4 to 5
                    execRawSql(connection, "CREATE TABLE `facebook_invite` (`facebook_id` VARCHAR, `last_invite` BIGINT, PRIMARY KEY(facebook_id));");
                    break;
                }

                case 5: {    //catch upgrade from 5 to 6
                    createTable(connection, transactionDao);
                    // Step 5 adds the transaction table and gives both account tables the same
                    // nullable column.
                    execRawSql(connection, "ALTER TABLE `account` ADD COLUMN bitcoin_address VARCHAR;");
                    execRawSql(connection, "ALTER TABLE `user_account` ADD COLUMN bitcoin_address VARCHAR;");
                    break;
                }

                case 7: {    //catch upgrade from 7 to 8
                    execRawSql(connection, "ALTER TABLE `unsent_attachments` ADD COLUMN meta_info VARCHAR;");
                    // Existing rows get email_confirmed 0 from the column default. The next
                    // statement then marks as confirmed every row that already has an email, so
                    // this ALTER must run before it.
                    execRawSql(connection, "ALTER TABLE `user_account` ADD COLUMN email_confirmed BOOLEAN DEFAULT 0;");
                    execRawSql(connection, "UPDATE `user_account` SET email_confirmed = 1 WHERE email IS NOT NULL;");
                    break;
                }

                case 8: {    //catch upgrade from 8 to 9
                    execRawSql(connection, "ALTER TABLE `chat_messages` ADD COLUMN geoloc VARCHAR;");
                    break;
                }

                case 9: {    //catch upgrade from 9 to 10
                    execRawSql(connection, "ALTER TABLE `unsent_attachments` ADD COLUMN attachment_to_copy VARCHAR;");
                    break;
                }

                case 10: {    //catch upgrade from 10 to 11
                    // facebook_invite is dropped before facebook, the reverse of the order in
                    // which steps 3 and 4 created them.
                    execRawSql(connection, "DROP TABLE `facebook_invite`;");
                    execRawSql(connection, "DROP TABLE `facebook`;");
                    break;
                }

                case 11: {    //catch upgrade from 11 to 12
                    createTable(connection, playlistStorageDao);
                    break;
                }

                case 12: {    //catch upgrade from 12 to 13
                    execRawSql(connection, "ALTER TABLE `account` ADD COLUMN username VARCHAR;");
                    execRawSql(connection, "ALTER TABLE `user_account` ADD COLUMN username VARCHAR;");
                    break;
                }

                case 14: {    //catch upgrade from 14 to 15
                    createTable(connection, avatarAlbumDao);
                    break;
                }

                case 15: {
                    // The new-format table must exist before rows can be copied into it. The old
                    // unsent_read_receipts table is dropped only after both the copy and the
                    // status update have run.
                    createTable(connection, unsentReceiptDao);

                    {
                        // Each copied id is opponent_id joined by SQL string concatenation to a
                        // slash and the enum name read, so an opponent_id of abc becomes abc/read.
                        // The %% in the second statement becomes a single LIKE wildcard after
                        // String.format.
                        final String masterSql =
                                String.format("INSERT INTO `unsent_receipts` " +
                                        "(id, to_jid, chat_history_id, xmpp_id, is_whisper)" +
                                        " SELECT (opponent_id || \"/%s\") AS id, to_jid, chat_history_id, xmpp_id, is_whisper" +
                                        " FROM `unsent_read_receipts`",
                                        MessageDeliveryStatus.read.name());

                        execRawSql(connection, masterSql);
                    }

                    {
                        // Only the rows copied from the old read receipts, recognised by their id
                        // suffix, are marked read.
                        final String masterSql =
                                String.format("UPDATE unsent_receipts SET status=\"%s\" WHERE id LIKE \"%%/%s\"",
                                        MessageDeliveryStatus.read.name(),
                                        MessageDeliveryStatus.read.name());

                        execRawSql(connection, masterSql);
                    }

                    execRawSql(connection, "DROP TABLE `unsent_read_receipts`");

                    break;
                }

                case 16: {
                    execRawSql(connection, "ALTER TABLE `account` ADD COLUMN created BIGINT;");
                    // Existing account rows get created = 0 instead of staying NULL in the new
                    // column.
                    execRawSql(connection, "UPDATE `account` SET created = 0;");
                    break;
                }

                case 17: {
                    // The three BIGINT link columns are UNIQUE, so two movie rows cannot share the
                    // same non-null video, clip or trailer value.
                    final String sqlCreateVideo = "CREATE TABLE `movie` (`video_fk` BIGINT UNIQUE, `clip_fk` BIGINT UNIQUE," +
                            "`country_code` VARCHAR, `created` BIGINT, `description` VARCHAR, `locale` VARCHAR," +
                            "`updated` BIGINT, `owner_fk` VARCHAR, `public_link` VARCHAR, `status` VARCHAR," +
                            "`tags` VARCHAR, `title` VARCHAR, `trailer_fk` BIGINT UNIQUE, `order_index` INTEGER," +
                            "`user_rating` DOUBLE PRECISION, `id` BIGINT, PRIMARY KEY(id));";

                    execRawSql(connection, sqlCreateVideo);

                    // The video table is created from its entity class in the same step, after
                    // the literal movie table.
                    createTable(connection, videoDao);
                    createTable(connection, videoCookieDao);
                    createTable(connection, remoteFileDao);
                    createTable(connection, feedMovieDao);
                    break;
                }

                case 18: {
                    createTable(connection, movieDownloadDao);
                    break;
                }

                case 19: {
                    execRawSql(connection, "ALTER TABLE `movie` ADD COLUMN alias VARCHAR;");
                    break;
                }

                case 20: {
                    execRawSql(connection, "ALTER TABLE `cookies` ADD COLUMN uri BLOB;");
                    break;
                }

                case 21: {
                    execRawSql(connection, "ALTER TABLE `contact` ADD COLUMN status VARCHAR;");
                    break;
                }

                case 22: {
                    execRawSql(connection, "ALTER TABLE `movie` ADD COLUMN premium BOOLEAN;");
                    execRawSql(connection, "ALTER TABLE `movie` ADD COLUMN preview_fk BIGINT;");
                    execRawSql(connection, "ALTER TABLE `user_account` ADD COLUMN current_subscription_period BIGINT;");
                    break;
                }

                case 23: {
                    createTable(connection, unsentMovieViewDao);
                    break;
                }

                case 24: {
                    //caught upgrade 24 to 25

                    final String sqlCreateRoom = "CREATE TABLE IF NOT EXISTS `room` (`last_message` VARCHAR , `first_message_id` VARCHAR , `conversation_status` VARCHAR , `unread_counter` BIGINT , `id` VARCHAR , `avatar_id` VARCHAR , `name` VARCHAR , `created` BIGINT , `updated` BIGINT , `meta_info_revision` BIGINT , `members` VARCHAR , PRIMARY KEY (`id`));";

                    // IF NOT EXISTS lets these room statements succeed even when the tables are
                    // already present, unlike the plain CREATE TABLE statements of steps 3, 4 and
                    // 17.
                    execRawSql(connection, sqlCreateRoom);

                    // Rows are keyed by an autoincrement integer while the id column is UNIQUE;
                    // the two indexes created next cover lookups by local_id and by room_id.
                    final String sqlCreateRoomMessages = "CREATE TABLE IF NOT EXISTS `room_messages` (`key` INTEGER PRIMARY KEY AUTOINCREMENT , `undelivered_attachment_fk` VARCHAR , `persistent_attachment_fk` VARCHAR , `persistent_media_fk` VARCHAR , `id` VARCHAR , `room_id` VARCHAR , `local_id` VARCHAR , `created` BIGINT , `type` VARCHAR , `from` VARCHAR , `data_type` VARCHAR , `event_message_id` VARCHAR , `event_member_id` VARCHAR , `event_room_name` VARCHAR , `event_member_role` VARCHAR , `text` TEXT , `location` VARCHAR , " +
                            " UNIQUE (`id`))";
                    execRawSql(connection, sqlCreateRoomMessages);

                    final String sqlCreateRoomMsgLocalIdIndex = "CREATE INDEX IF NOT EXISTS `room_messages_local_id_idx` ON `room_messages` (`local_id`)";
                    execRawSql(connection, sqlCreateRoomMsgLocalIdIndex);
                    final String sqlCreateRoomMsgRoomIdIndex = "CREATE INDEX IF NOT EXISTS `room_messages_room_id_idx` ON `room_messages` (`room_id`)";
                    execRawSql(connection, sqlCreateRoomMsgRoomIdIndex);

                    createTable(connection, roomReceiptDao);

                    // Existing media-link, upload and attachment rows gain nullable columns that
                    // can point at room messages.
                    execRawSql(connection, "ALTER TABLE `message_to_mediaitem` ADD COLUMN room_message_id_fk BIGINT;");
                    execRawSql(connection, "ALTER TABLE `unsent_attachments` ADD COLUMN room_message_fk BIGINT;");
                    execRawSql(connection, "ALTER TABLE `attachment` ADD COLUMN room_message_fk BIGINT;");
                    break;
                }

                case 25: {
                    // These ALTERs depend on the room and room_messages tables that step 24
                    // creates.
                    execRawSql(connection, "ALTER TABLE `room_messages` ADD COLUMN status VARCHAR");
                    execRawSql(connection, "ALTER TABLE `room` ADD COLUMN last_read_message_id VARCHAR;");
                    execRawSql(connection, "ALTER TABLE `room` ADD COLUMN last_received_message_id VARCHAR;");
                    break;
                }
            }

            // Advances after every case, including versions with no step, so the loop always
            // reaches newVersion.
            ++oldVersion;
        }
    }

    /**
     * Drops the same 27 entity tables that createTables makes, with ORMLite's ignoreErrors flag
     * set so that a missing table does not stop the rest. Unlike createTable, each call gets the
     * entity class from a freshly requested DAO via createDao rather than through the supplier's
     * get().
     */
    @Override
    public void dropTables()
            throws SQLException
    {
        final ConnectionSource connection = getConnection();

        TableUtils.dropTable(connection, accountDao.createDao().getDataClass(), true);
        TableUtils.dropTable(connection, userAccountDao.createDao().getDataClass(), true);
        TableUtils.dropTable(connection, tContactDao.createDao().getDataClass(), true);
        TableUtils.dropTable(connection, previewDao.createDao().getDataClass(), true);
        TableUtils.dropTable(connection, attachmentDao.createDao().getDataClass(), true);
        TableUtils.dropTable(connection, callRecordDao.createDao().getDataClass(), true);
        TableUtils.dropTable(connection, chatMessageDao.createDao().getDataClass(), true);
        TableUtils.dropTable(connection, mediaItemDao.createDao().getDataClass(), true);
        TableUtils.dropTable(connection, mediaStorageDao.createDao().getDataClass(), true);
        TableUtils.dropTable(connection, playlistStorageDao.createDao().getDataClass(), true);
        TableUtils.dropTable(connection, unsentAttachmentDao.createDao().getDataClass(), true);
        TableUtils.dropTable(connection, cookieDao.createDao().getDataClass(), true);
        TableUtils.dropTable(connection, messageMediaDao.createDao().getDataClass(), true);
        TableUtils.dropTable(connection, unsentReceiptDao.createDao().getDataClass(), true);
        TableUtils.dropTable(connection, wipedChatDao.createDao().getDataClass(), true);
        TableUtils.dropTable(connection, transactionDao.createDao().getDataClass(), true);
        TableUtils.dropTable(connection, avatarAlbumDao.createDao().getDataClass(), true);
        TableUtils.dropTable(connection, videoDao.createDao().getDataClass(), true);
        TableUtils.dropTable(connection, movieDao.createDao().getDataClass(), true);
        TableUtils.dropTable(connection, videoCookieDao.createDao().getDataClass(), true);
        TableUtils.dropTable(connection, remoteFileDao.createDao().getDataClass(), true);
        TableUtils.dropTable(connection, feedMovieDao.createDao().getDataClass(), true);
        TableUtils.dropTable(connection, movieDownloadDao.createDao().getDataClass(), true);
        TableUtils.dropTable(connection, unsentMovieViewDao.createDao().getDataClass(), true);
        TableUtils.dropTable(connection, roomStateDao.createDao().getDataClass(), true);
        TableUtils.dropTable(connection, roomMessageDao.createDao().getDataClass(), true);
        TableUtils.dropTable(connection, roomReceiptDao.createDao().getDataClass(), true);
    }

    /**
     * Any move to a lower version discards all stored data: every entity table is dropped and
     * recreated empty with the current layout. dropTables must run first, because createTables
     * skips tables that already exist and would otherwise leave the old layout in place.
     */
    @Override
    protected final void downgrade(int newVersion, int oldVersion)
            throws SQLException
    {
        logger.error("Downgrading db from {} to {}...", oldVersion, newVersion);

        dropTables();
        createTables();
    }
}
