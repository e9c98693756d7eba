/*
 * Maps the ORMLite "storedtype" table, which links one SQLiteMediaItem, through its media_id
 * foreign key, to a PlaylistType along with a timestamp. The type and media_id columns are
 * declared as a unique combination, so the schema allows each item once per type. hasType builds a
 * Guava predicate for filtering loaded entries by type.
 */
package com.ralvera.client.media.legacy;

import com.google.common.base.Predicate;
import com.ralvera.core.struct.PlaylistType;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@SuppressWarnings({"UnusedDeclaration", "MagicNumber"})
@DatabaseTable(tableName = "storedtype")
public class SQLiteMediaStorageEntry implements Serializable {

	private static final long serialVersionUID = 4515813632938550810L;

	public static final String TYPE_FIELD = "type";
	public static final String MEDIA_ID_FIELD = "media_id";
	public static final String TIMESTAMP_FIELD = "timestamp";

	// Generated by the database on insert, so it stays 0 on entries built in memory until they are
	// created.
	@DatabaseField(generatedId = true, columnName = "id")
	private long id;

	@DatabaseField(columnDefinition = TYPE_FIELD, dataType = DataType.ENUM_STRING, uniqueCombo = true)
	private PlaylistType type;

	// foreignAutoRefresh makes ORMLite query the item's own row when an entry is loaded, so the
	// item's fields are filled in, not just its id.
	@DatabaseField(columnName = MEDIA_ID_FIELD, foreign = true, foreignAutoRefresh = true, uniqueCombo = true)
	private SQLiteMediaItem localMediaItem;

	@DatabaseField(columnDefinition = TIMESTAMP_FIELD)
	private long timestamp;

	public static Predicate<SQLiteMediaStorageEntry> hasType(final PlaylistType type) {
		return new TypePredicate(type);
	}

	public SQLiteMediaStorageEntry(SQLiteMediaItem localMediaStorage, PlaylistType type, long timestamp) {
		this.localMediaItem = localMediaStorage;
		this.type = type;
		this.timestamp = timestamp;
	}

	// ORMLite needs this no-argument constructor to build entries from query results.
	public SQLiteMediaStorageEntry() {
	}

	public long getId() {
		return id;
	}

	public SQLiteMediaItem getLocalMediaItem() {
		return localMediaItem;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public PlaylistType getType() {
		return type;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	static final class TypePredicate implements Predicate<SQLiteMediaStorageEntry> {
		private final PlaylistType type;

		TypePredicate(final PlaylistType type) {
			this.type = type;
		}

		@Override
		public final boolean apply(final SQLiteMediaStorageEntry mediaStorageEntry) {
			// Enum identity comparison; a null filter type matches only entries whose type is
			// null.
			return mediaStorageEntry.getType() == type;
		}
	}
}
