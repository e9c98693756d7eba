/*
 * Copies media data from legacy SQLite tables into the current MediaItem and MediaStorageEntry
 * tables through ORMLite. migrate reads each legacy table through a closeable iterator.
 * MediaItemMigrationCounter runs a MigrationCounter as a DAO batch task that converts and inserts
 * each row, and migrateAll closes the iterator afterwards. Items are migrated before storage
 * entries, and the row counts of both are logged at the end.
 */
package com.ralvera;

import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.google.common.base.Function;
import com.j256.ormlite.dao.Dao;
import com.ralvera.client.media.MediaItem;
import com.ralvera.client.media.legacy.SQLiteMediaItem;
import com.ralvera.client.media.legacy.SQLiteMediaStorageEntry;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MediaMigration {

    private static final Logger LOG = LoggerFactory.getLogger(MediaMigration.class);

    private MediaMigration() {
    }

    /**
     * Field-by-field copy into a new MediaItem. The source is carried over through its string
     * value via MediaItem.Source.fromString. Storage-entry migration uses the same copy for each
     * embedded item.
     */
    static MediaItem toMediaItem(final SQLiteMediaItem oldItem) {
        final MediaItem newItem = new MediaItem();
        newItem.setCategory(oldItem.getCategory());
        newItem.setChannelId(oldItem.getChannelId());
        newItem.setID(oldItem.getId());
        newItem.setLength(oldItem.getLength());
        newItem.setSource(MediaItem.Source.fromString(oldItem.getSource().getValue()));
        newItem.setThumbnailURL(oldItem.getThumbnailURL());
        newItem.setTitle(oldItem.getTitle());
        newItem.setUri(oldItem.getUri());
        return newItem;
    }

    public static void migrate(final ConnectionSource sqliteConnection, final ConnectionSource targetConnection) {
        // Several failures land in this catch: an SQLException from creating a DAO or opening a
        // table, and one thrown from a batch task through @SneakyThrows. Each is logged and not
        // rethrown. A failure while copying items skips the storage entries entirely.
        try {
            final Dao<SQLiteMediaItem, ?> oldItemsDao =
                    DaoManager.createDao(sqliteConnection, SQLiteMediaItem.class);
            final Dao<MediaItem, ?> newItemsDao = DaoManager.createDao(targetConnection, MediaItem.class);
            // Each count is the sum of Dao.create return values for that table.
            final int itemsCount = migrateAll(oldItemsDao.getWrappedIterable(), MediaItemMigrationCounter.of(newItemsDao,
                    new Function<SQLiteMediaItem, MediaItem>() {
                        @Override
                        public final MediaItem apply(final @Nonnull SQLiteMediaItem input) {
                            return MediaMigration.toMediaItem(input);
                        }
                    }));

            final Dao<SQLiteMediaStorageEntry, ?> oldEntriesDao =
                    DaoManager.createDao(sqliteConnection, SQLiteMediaStorageEntry.class);
            final Dao<MediaStorageEntry, ?> newEntriesDao =
                    DaoManager.createDao(targetConnection, MediaStorageEntry.class);
            final int entriesCount = migrateAll(oldEntriesDao.getWrappedIterable(), MediaItemMigrationCounter.of(newEntriesDao,
                    new Function<SQLiteMediaStorageEntry, MediaStorageEntry>() {
                        @Override
                        public final MediaStorageEntry apply(final @Nonnull SQLiteMediaStorageEntry input) {
                            // Each entry embeds a fresh copy of its legacy item, maps its type to
                            // StorageType by name and reads the timestamp as Unix seconds.
                            return new MediaStorageEntry(toMediaItem(input.getLocalMediaItem()),
                                    StorageType.valueOf(input.getType().toString()),
                                    UnixTime.fromSeconds(input.getTimestamp()));
                        }
                    }));

            LOG.debug("!>-- Migration report: mediaItems[{}], mediaStorageEntries[{}]",
                    itemsCount, entriesCount);

        } catch (final SQLException exception) {
            LOG.error("failed to migrate MediaTables", exception);
        }
    }

    /**
     * Runs the counter over the legacy rows and closes their iterator afterwards, also on failure.
     */
    private static <T> int migrateAll(final CloseableWrappedIterable<T> rows, final Function<CloseableWrappedIterable<T>, Integer> counter) {
        try {
            return counter.apply(rows);
        } finally {
            // Close failures are only logged, so they cannot replace the returned count or an
            // exception already leaving the try block.
            try {
                rows.close();
            } catch (Exception e) {
                LOG.warn("legacy rows not closed: {}", e.toString());
            }
        }
    }

    /**
     * Adapts a DAO and a row converter into a function over one legacy table that returns how many
     * rows it inserted.
     */
    static final class MediaItemMigrationCounter<T, U> implements Function<CloseableWrappedIterable<T>, Integer> {
        private final Dao<U, ?> dao;
        private final Function<T, U> converter;

        private MediaItemMigrationCounter(final Dao<U, ?> dao, final Function<T, U> converter) {
            this.dao = dao;
            this.converter = converter;
        }

        public static <T, U> MediaItemMigrationCounter<T, U> of(
                final Dao<U, ?> dao, final Function<T, U> converter) {
            return new MediaItemMigrationCounter<>(dao, converter);
        }

        @SneakyThrows
        private Integer countItems(final CloseableWrappedIterable<T> input) {
            // All inserts for one table go through a single callBatchTasks call on the target DAO.
            return dao.callBatchTasks(MigrationCounter.of(input, this.dao, this.converter));
        }

        @Override
        public final Integer apply(final CloseableWrappedIterable<T> input) {
            return countItems(input);
        }
    }

    /**
     * Does the actual copy: converts each legacy row, inserts it and sums what create reports.
     */
    static final class MigrationCounter<T, U> implements Callable<Integer> {
        private final Iterable<T> items;
        private final Dao<U, ?> dao;
        private final Function<T, U> converter;

        private MigrationCounter(final Iterable<T> items, final Dao<U, ?> dao,
                                 final Function<T, U> converter) {
            this.items = items;
            this.dao = dao;
            this.converter = converter;
        }

        public static <T, U> MigrationCounter<T, U> of(
                final Iterable<T> items, final Dao<U, ?> dao, final Function<T, U> converter) {
            return new MigrationCounter<>(items, dao, converter);
        }

        @Override
        public final Integer call() throws SQLException {
            int count = 0;
            // An exception from conversion or insertion stops the loop at that row and propagates
            // out of call, so no count is returned for this table.
            for (final T item : items) {
                final U newItem = converter.apply(item);
                count += this.dao.create(newItem);
            }
            return count;
        }
    }
}
