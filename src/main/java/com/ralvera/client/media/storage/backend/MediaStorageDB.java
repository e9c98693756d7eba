/*
 * Persists media items and their storage membership through two ORMLite Daos over one connection
 * source. One table holds media items, and the other holds type entries that link an item to a
 * StorageType with a timestamp. Putting an item inserts or updates its row, then creates or
 * refreshes its entry for the given type. Removing deletes that type entry and drops the item row
 * once no type entries remain. Reads join items to type entries, newest first. SQL errors go to
 * the ErrorInterceptor instead of propagating.
 */
package com.ralvera.client.media.storage.backend;

import com.google.common.base.Supplier;
import com.google.common.collect.Iterables;
import com.ralvera.client.media.MediaItem;
import com.ralvera.client.media.storage.StorageType;
import com.ralvera.utils.ErrorInterceptor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaStorageDB {


    private static final Logger log = LoggerFactory.getLogger(MediaStorageDB.class);
    /**
     * Both Daos stay null when the supplied connection source is null or Dao creation fails. Every
     * method checks for that and then does nothing or returns an empty result.
     */
    private Dao<MediaItem, Integer> mediaTracksDB;
    private Dao<MediaStorageEntry, Integer> storedTypeInfoDB;
    private final ErrorInterceptor errorInterceptor;

    public MediaStorageDB(Supplier<ConnectionSource> connectionSource, ErrorInterceptor errorInterceptor) {
        this.errorInterceptor = errorInterceptor;
        // The supplier is read exactly once, so a connection source that appears later is never
        // picked up.
        initializeDao(connectionSource.get());
    }

    private void initializeDao(ConnectionSource connectionSource) {
        if (connectionSource != null) {
            try {
                mediaTracksDB = DaoManager.createDao(connectionSource, MediaItem.class);
                storedTypeInfoDB = DaoManager.createDao(connectionSource, MediaStorageEntry.class);
            } catch (SQLException e) {
                errorInterceptor.handleError("failed to initialize Dao: {}", e);
            }
        }
    }

    /**
     * Returns the items filed under the given type, ordered by their entry timestamp with the
     * newest first. Both a missing Dao and a query error give an empty list rather than null.
     */
    public Collection<? extends MediaItem> getSavedData(StorageType type) {
        List<MediaItem> list;
        try {
            list = mediaTracksDB == null ?
                    Collections.<MediaItem>emptyList() : mediaTracksDB.query(prepareGetItemsQuery(type));
        } catch (SQLException e) {
            errorInterceptor.handleError("failed to get data from DB due to {}", e);
            list = Collections.emptyList();
        }
        return list;
    }



    /**
     * @param mediaItem - source media entry
     * @param type - add media item to storage type.
     */
    public MediaItem putMediaItem(MediaItem mediaItem, StorageType type) {

        // Existence is decided by the source and id columns, not by object identity, so a new
        // MediaItem object with the same source and id updates the stored row.
        boolean existed = getEntry(mediaItem) != null;

        // The row is written from an object built by the MediaItem(MediaItem) constructor, and
        // that object is what gets returned, not the caller's argument.
        MediaItem entry = new MediaItem(mediaItem);

        if (existed) {
            updateEntry(entry);
        } else {
            insertEntry(entry);
        }

        try {
            // This runs after the item row is written, so the type entry's foreign media_id refers
            // to a row that exists.
            createOrUpdateTypeInfoEntry(entry, type);
        } catch (SQLException ex) {
            errorInterceptor.handleError("Failed to remove", ex);
        }

        return entry;
    }

    public void removeMediaItem(MediaItem mediaItem, StorageType type) {

        try {
            // The stored row found by source and id is used from here on, not the caller's object.
            MediaItem entry = getEntry(mediaItem);
            if (entry != null) {
                removeTypeInfoEntry(entry, type);
                // An item that sits in both INBOX and FAVORITE loses only its INBOX entry here and
                // keeps its row. Removing FAVORITE afterwards leaves no entries, and the item row
                // is deleted.
                if (getStorageInfo(entry).isEmpty()) {
                    removeEntry(entry);
                } else {
                    updateEntry(entry);
                }
            }
        } catch (SQLException ex) {
            errorInterceptor.handleError("Failed to remove", ex);
        }

    }

    private void insertEntry(MediaItem newMediaItem) {
        if (mediaTracksDB != null) {
            try {
                mediaTracksDB.create(newMediaItem);
            } catch (SQLException e) {
                errorInterceptor.handleError("failed to add new media item to tracksdb, due to error, {}", e);
            }
        }
    }

    private MediaStorageEntry getStoredType(MediaItem localMediaItem, StorageType type) throws SQLException {
        Collection<MediaStorageEntry> storedTypeInfos = getStorageInfo(localMediaItem);
        // Iterables.find with a null default returns the first matching entry or null. The
        // uniqueCombo on media_id and type limits each item to at most one entry per type.
        return (storedTypeInfos != null) ?
                Iterables.find(storedTypeInfos, MediaStorageEntry.hasType(type), null) : null;
    }

    private void createOrUpdateTypeInfoEntry(MediaItem localMediaItem, StorageType type) throws SQLException {
        MediaStorageEntry mediaStorageEntry = getStoredType(localMediaItem, type);

        // A new entry gets ID 0 and the current time. An existing entry keeps its ID, so
        // createOrUpdate below updates that row instead of adding one.
        if (mediaStorageEntry == null) {
            mediaStorageEntry = new MediaStorageEntry(localMediaItem, type);
        } else {
            // withCurrentTimestamp sets the current time, so the row's time is moved forward here.
            mediaStorageEntry = mediaStorageEntry.withCurrentTimestamp();
        }

        if (storedTypeInfoDB != null) {
            try {
                storedTypeInfoDB.createOrUpdate(mediaStorageEntry);
            } catch (SQLException e) {
                errorInterceptor.handleError("failed to add new media item to tracksdb, due to error, {}", e);
            }
        }
    }

    private void removeTypeInfoEntry(MediaItem localMediaItem, StorageType type) throws SQLException {
        MediaStorageEntry storageInfo = getStoredType(localMediaItem, type);

        // Removing a type the item was never filed under finds no entry and deletes nothing.
        if (storageInfo != null && storedTypeInfoDB != null) {
            storedTypeInfoDB.delete(storageInfo);
        }
    }

    private void updateEntry(MediaItem mediaItem) {
        if (mediaTracksDB != null) {
            try {
                mediaTracksDB.update(mediaItem);
            } catch (SQLException e) {
                errorInterceptor.handleError("failed to update item due to error {}", e);
            }
        }
    }

    private void removeEntry(MediaItem mediaItem) {
        if (mediaTracksDB != null) {
            try {
                mediaTracksDB.delete(mediaItem);
            } catch (SQLException e) {
                errorInterceptor.handleError("failed to remove entry from SQL due to error {}", e);
            }
        }
    }


    private PreparedQuery<MediaItem> prepareExistsQuery(MediaItem.Source source, String videoID) throws SQLException {
        QueryBuilder<MediaItem, Integer> queryBuilder = mediaTracksDB.queryBuilder();
        // Matches on the same source and id pair that putMediaItem uses to decide between insert
        // and update.
        queryBuilder.where()
                .eq("source", source)
                .and()
                .eq("id", videoID);
        return queryBuilder.prepare();
    }


    private PreparedQuery<MediaItem> prepareGetItemsQuery(StorageType type) throws SQLException {
        QueryBuilder<MediaStorageEntry, Integer> storedTypesQb = storedTypeInfoDB.queryBuilder();
        // Passing false to orderBy sorts descending, so the most recently put or refreshed items
        // come first.
        storedTypesQb.orderBy("timestamp", false)
                .where().eq("type", type);

        QueryBuilder<MediaItem, Integer> localMediaItemsQb = mediaTracksDB.queryBuilder();
        // ORMLite joins the item table to the type entries through the foreign media_id column, so
        // only items that have an entry of the requested type are returned.
        return localMediaItemsQb.join(storedTypesQb).prepare();
    }

    private List<MediaStorageEntry> getStorageInfo(MediaItem mediaItem) throws SQLException {
        // Looks up the type entries whose media_id equals the item's getID() value. Without a type
        // Dao this gives an empty list, which removeMediaItem treats as the last type having been
        // removed.
        return storedTypeInfoDB == null ? Collections.<MediaStorageEntry>emptyList() :
                storedTypeInfoDB.queryForEq("media_id", mediaItem.getID());
    }

    private MediaItem getEntry(MediaItem mediaItem) {

        MediaItem result = null;

        if (mediaTracksDB != null) {
            try {
                // queryForFirst returns null when nothing matches. On an SQL error the result also
                // stays null, so putMediaItem then takes the insert path.
                result = mediaTracksDB.queryForFirst(
                        prepareExistsQuery(mediaItem.getSource(), mediaItem.getID()));
            } catch (SQLException e) {
                errorInterceptor.handleError("failed to check entry existence due to error: {}", e);
            }
        }
        return result;
    }


}
