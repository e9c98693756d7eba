/*
 * ORMLite row recording that a media item is kept in a given kind of storage, together with a
 * timestamp. Storage types are stored as strings and turned back into StorageType objects only on
 * demand. Nested Guava functions and predicates let collections of entries be built, filtered and
 * mapped without writing loops.
 */
package com.ralvera;

import com.google.common.base.Predicate;
import com.google.common.base.Function;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.db.persister.EpochTimestampPersister;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "media_storage_entry")
public class MediaStorageEntry {

	public static final String
			TYPE_FIELD  = "type",
			MEDIA_ID_FIELD  = "media_id",
			TIMESTAMP_FIELD = "timestamp";

	/**
	 * These shared function objects are meant for Guava transforms over collections of entries.
	 */
	public static final Function<MediaStorageEntry, String>
			getMediaItemID = new MediaItemIdGetter();

	public static final Function<MediaStorageEntry, MediaItem>
			getMediaItem = new MediaItemGetter();

	public static final Function<MediaStorageEntry, StorageType>
			getStorageID = new StorageTypeGetter();

	/**
	 * A zero ID, which the shorter constructors pass, lets ORMLite generate the key on insert.
	 * allowGeneratedIdInsert keeps an explicit non-zero ID as given.
	 */
	@DatabaseField(columnName = "id", generatedId = true, allowGeneratedIdInsert = true)
	private long ID;

	/**
	 * foreignAutoRefresh makes ORMLite load the referenced MediaItem whenever an entry is queried.
	 * Together with storageID it forms a unique combination, so a media item can have at most one
	 * row per storage type.
	 */
	@DatabaseField(columnName = MEDIA_ID_FIELD, foreign = true, foreignAutoRefresh = true, uniqueCombo = true)
	private MediaItem mediaItem;

	/**
	 * The type is kept as its string name, so names outside the three known types still round-trip
	 * through the database.
	 */
	@DatabaseField(columnName = TYPE_FIELD, dataType = DataType.STRING, uniqueCombo = true)
	private String storageID;

	@DatabaseField(columnName = TIMESTAMP_FIELD, persisterClass = EpochTimestampPersister.class)
	private UnixTime timestamp;

	public MediaStorageEntry() {
	}

	/**
	 * Stores storageID.toString(), the same name that StorageType.valueOf later maps back.
	 */
	public MediaStorageEntry(
			final long ID,
			final StorageType storageID,
			final MediaItem mediaItem,
			final UnixTime timestamp) {
		this(ID, storageID.toString(), mediaItem, timestamp);
	}

	/**
	 * The media item, a non-empty storage name and the timestamp are all checked before the entry
	 * is built.
	 */
	public MediaStorageEntry(
			final long ID,
			final String storageID,
			final MediaItem mediaItem,
			final UnixTime timestamp) {
		this.ID = ID;
		this.mediaItem = Preconditions.checkNotNull(mediaItem);
		this.storageID = Preconditions.checkNotEmpty(storageID);
		this.timestamp = Preconditions.checkNotNull(timestamp);
	}

	public MediaStorageEntry(
			final MediaItem mediaItem,
			final StorageType storageID) {
		// The timestamp is taken at the moment of construction.
		this(mediaItem, storageID, UnixTime.now());
	}

	public MediaStorageEntry(
			final MediaItem mediaItem,
			final StorageType storageID,
			final UnixTime timestamp) {
		this(0L, storageID, mediaItem, timestamp);
	}

	public static Function<MediaItem, MediaStorageEntry> create(final StorageType storageType) {
		return new MediaStorageEntryFactory(storageType);
	}

	public static Predicate<MediaStorageEntry> hasStorageID(final StorageType storageID) {
		return new StorageIdPredicate(storageID);
	}

	public long getID() {
		return ID;
	}

	public MediaItem getMediaItem() {
		return mediaItem;
	}

	public String getStorageID() {
		return storageID;
	}

	public UnixTime getTimestamp() {
		return timestamp;
	}

	public MediaStorageEntry withCurrentTimestamp() {
		return withTimestamp(timestamp == null ? UnixTime.now() : timestamp);
	}

	/**
	 * The timestamps are compared by reference, not by equals. Passing the same object returns
	 * this unchanged, while an equal but distinct UnixTime still yields a copy that keeps the ID,
	 * storage name and media item.
	 */
	public MediaStorageEntry withTimestamp(final UnixTime timestamp) {
		MediaStorageEntry result = this;
		if (this.timestamp != timestamp) {
			result = new MediaStorageEntry(ID, storageID, mediaItem, timestamp);
		}
		return result;
	}

	static final class MediaStorageEntryFactory implements Function<MediaItem, MediaStorageEntry> {

		private final StorageType storageType;

		MediaStorageEntryFactory(final StorageType storageType) {
			this.storageType = storageType;
		}

		@Override
		public MediaStorageEntry apply(final MediaItem input) {
			return new MediaStorageEntry(input, storageType);
		}
	}

	static final class StorageIdPredicate implements Predicate<MediaStorageEntry> {

		private final StorageType storageType;

		StorageIdPredicate(final StorageType storageType) {
			this.storageType = storageType;
		}

		@Override
		public boolean apply(final MediaStorageEntry input) {
			// The stored string is compared with the type's name, so an entry matches only the
			// type it was saved under.
			return StringUtils2.contentEquals(input.getStorageID(), storageType.toString());
		}
	}

	static final class StorageTypeGetter implements Function<MediaStorageEntry, StorageType> {

		@Override
		public StorageType apply(final MediaStorageEntry input) {
			// valueOf returns the shared constant for a known name and a new StorageType for any
			// other name.
			return StorageType.valueOf(input.getStorageID());
		}
	}

	static final class MediaItemIdGetter implements Function<MediaStorageEntry, String> {

		@Override
		public String apply(final MediaStorageEntry input) {
			return input.getMediaItem().getID();
		}
	}

	static final class MediaItemGetter implements Function<MediaStorageEntry, MediaItem> {

		@Override
		public MediaItem apply(final MediaStorageEntry input) {
			return input.getMediaItem();
		}
	}

}
