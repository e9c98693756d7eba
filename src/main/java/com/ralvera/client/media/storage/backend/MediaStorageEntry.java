/*
 * Maps one row of media_storage_entry, which links a stored MediaItem to one StorageType together
 * with the time it was last put there. The constructors chain down to the full one, filling in the
 * current time and ID 0 for new rows. Changing the timestamp produces a new object that keeps the
 * row ID, so the Dao updates the row rather than inserting one. Guava predicates and functions at
 * the bottom let callers filter and map collections of entries by type or by item ID.
 */
package com.ralvera.client.media.storage.backend;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.ralvera.client.media.MediaItem;
import com.ralvera.client.media.storage.StorageType;
import com.ralvera.core.db.persister.EpochTimestampPersister;
import com.ralvera.UnixTime;
import com.ralvera.utils.CodeStyle;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "media_storage_entry")
public class MediaStorageEntry {

    public static final String TIMESTAMP_FIELD = "timestamp";
    public static final String TYPE_FIELD = "type";
    public static final String MEDIA_ID_FIELD = "media_id";

    /**
     * An ID of 0 is left for the database to generate, and allowGeneratedIdInsert lets an explicit
     * non-zero ID be written as given.
     */
    @DatabaseField(columnName = "id", generatedId = true, allowGeneratedIdInsert = true)
    private long ID;

    /**
     * Stored as the item's id. foreignAutoRefresh loads the full MediaItem when an entry is read,
     * which getMediaItemID relies on.
     */
    @DatabaseField(columnName = MEDIA_ID_FIELD, foreign = true, foreignAutoRefresh = true, uniqueCombo = true)
    private MediaItem mediaItem;

    /**
     * Stored as the enum constant's name. Renaming a constant would leave existing rows unreadable
     * as that type.
     */
    @DatabaseField(columnName = TYPE_FIELD, dataType = DataType.ENUM_STRING, uniqueCombo = true)
    private StorageType type;

    /**
     * Converted to and from its column by EpochTimestampPersister rather than by a built-in
     * ORMLite type.
     */
    @DatabaseField(columnName = TIMESTAMP_FIELD, persisterClass = EpochTimestampPersister.class)
    private UnixTime timestamp;

    @SuppressWarnings("UnusedDeclaration")
    public MediaStorageEntry() {
        // used by ormlite
        CodeStyle.noop();
    }

    public MediaStorageEntry(MediaItem mediaItem, StorageType type) {
        // New entries are stamped with the time of construction.
        this(mediaItem, type, UnixTime.now());
    }

    public MediaStorageEntry(MediaItem mediaItem, StorageType type, UnixTime timestamp) {
        // ID 0 marks the entry as not yet stored, so the database assigns the real ID on create.
        this(0L, type, mediaItem, timestamp);
    }

    public MediaStorageEntry(long ID, StorageType type, MediaItem mediaItem, UnixTime timestamp) {
        this.ID = ID;
        this.mediaItem = mediaItem;
        this.type = type;
        this.timestamp = timestamp;
    }

    public MediaStorageEntry withCurrentTimestamp() {
        // Replaces the timestamp with the current time.
        return withTimestamp(UnixTime.now());
    }

    public static Predicate<MediaStorageEntry> hasType(StorageType type) {
        return HasType.of(type);
    }

    public static Function<MediaItem, MediaStorageEntry> create(StorageType type) {
        return Create.of(type);
    }

    public long getID() {
        return ID;
    }

    public MediaItem getMediaItem() {
        return mediaItem;
    }

    public StorageType getType() {
        return type;
    }

    public MediaStorageEntry withTimestamp(UnixTime timestamp) {
        // This compares references, so passing the very same UnixTime instance returns this entry
        // unchanged. Any other instance, even one for an equal time, yields a new entry with the
        // same ID, type and item.
        return (this.timestamp == timestamp) ? this :
                new MediaStorageEntry(this.ID, this.type, this.mediaItem, timestamp);
    }

    private static class HasType implements Predicate<MediaStorageEntry> {

        private final StorageType type;

        @Override
        public boolean apply(MediaStorageEntry mediaStorageEntry) {
            // Enum constants are singletons, so reference comparison is exact here.
            return mediaStorageEntry.getType() == this.type;
        }

        private HasType(StorageType type) {
            this.type = type;
        }

        public static HasType of(StorageType type) {
            return new HasType(type);
        }
    }

    private static class Create implements Function<MediaItem, MediaStorageEntry> {

        private final StorageType type;

        @Override
        public MediaStorageEntry apply(MediaItem input) {
            // Each call makes a new, unsaved entry stamped with the current time.
            return new MediaStorageEntry(input, this.type);
        }

        private Create(StorageType type) {
            this.type = type;
        }

        public static Create of(StorageType type) {
            return new Create(type);
        }
    }

    public static final Function<MediaStorageEntry, String> getMediaItemID = new GetMediaItemID();

    public static final Function<MediaStorageEntry, StorageType> getStorageType = new GetStorageType();

    private static class GetMediaItemID implements Function<MediaStorageEntry, String> {

        @Override
        public String apply(MediaStorageEntry input) {
            // This follows the foreign item, so it needs the MediaItem to have been loaded and
            // non-null.
            return input.getMediaItem().getID();
        }
    }

    private static class GetStorageType implements Function<MediaStorageEntry, StorageType> {

        @Override
        public StorageType apply(MediaStorageEntry input) {
            // Lets callers map a collection of entries to the storage types they hold.
            return input.getType();
        }
    }
}
