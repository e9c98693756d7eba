/*
 * ORMLite row for a playlist, keyed by playlist ID, that also stores the owner account, type name
 * and privacy flag. Static functions and a converter map between Playlist2 and this row in both
 * directions. Equality and hashing use only the playlist ID.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.ralvera.core.db.persister.UAccountIDPersister;
import com.ralvera.core.struct.PlaylistType;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "playlist_storage_entry")
public class PlaylistStorageEntry {

	/**
	 * The playlist ID is kept in the column named by PLAYLIST_ID_FIELD, which is also the table's
	 * primary key.
	 */
	public static final String
			PLAYLIST_ID_FIELD = "media_id",
			ACCOUNT_ID_FIELD = "account_id",
	TYPE_FIELD = "type",
	PRIVACY_FIELD = "private";

	public static final Function<PlaylistStorageEntry, Playlist2> toTPlaylist = new EntryToTPlaylist();
	public static final Function<Playlist2, PlaylistStorageEntry> fromTPlaylist = new TPlaylistToEntry();
	/**
	 * Converter built from the two functions, turning a Playlist2 into a row and a row back into a
	 * Playlist2.
	 */
	public static final Converter<Playlist2, PlaylistStorageEntry> isomorphism = Converters.ofFunctions(fromTPlaylist, toTPlaylist);

	/**
	 * Account and type form a unique combination, so the table holds at most one playlist of each
	 * type per account.
	 */
	@DatabaseField(columnName = ACCOUNT_ID_FIELD, persisterClass = UAccountIDPersister.class, uniqueCombo = true)
	private AccountId accountID;

	@DatabaseField(columnName = TYPE_FIELD, dataType = DataType.STRING, uniqueCombo = true)
	private String playlistType;

	@DatabaseField(columnName = PLAYLIST_ID_FIELD, id = true, dataType = DataType.LONG)
	private long playlistID;

	@DatabaseField(columnName = PRIVACY_FIELD, dataType = DataType.BOOLEAN)
	private boolean isPrivate;

	public PlaylistStorageEntry() {
	}

	public PlaylistStorageEntry(final Playlist2 playlist) {
		// The playlist's type is stored by its string name. getTPlaylist turns it back with
		// PlaylistType.valueOf.
		this(playlist.owner,
				playlist.type.toString(),
				Long.valueOf(playlist.ID),
				playlist.isPrivate);
	}

	public PlaylistStorageEntry(
			final AccountId accountID,
			final String playlistType,
			final long playlistID,
			final boolean isPrivate) {
		this.accountID = Preconditions.checkNotNull(accountID);
		this.playlistType = Preconditions.checkNotNull(playlistType);
		this.playlistID = playlistID;
		this.isPrivate = isPrivate;
	}

	public static PlaylistStorageEntry create(final Playlist2 playlist) {
		return new PlaylistStorageEntry(playlist);
	}

	/**
	 * When a subclass overrides canEqual to reject other classes, equals stays symmetric between
	 * the two.
	 */
	protected boolean canEqual(final Object other) {
		return other instanceof PlaylistStorageEntry;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof PlaylistStorageEntry)) return false;
		final PlaylistStorageEntry other = (PlaylistStorageEntry) o;
		if (!other.canEqual((Object) this)) return false;
		// Only the ID is compared, so two rows with the same ID but different owners or types
		// count as equal.
		if (getPlaylistID() != other.getPlaylistID()) return false;
		return true;
	}

	public AccountId getAccountID() {
		return accountID;
	}

	public long getPlaylistID() {
		return playlistID;
	}

	public String getPlaylistType() {
		return playlistType;
	}

	/**
	 * Builds a new Playlist2 each time it is called. A type name that is not a PlaylistType
	 * constant makes valueOf throw.
	 */
	public Playlist2 getTPlaylist() {
		Playlist2 result = new Playlist2();
		result.owner = this.getAccountID();
		result.ID = this.getPlaylistID();
		result.isPrivate = this.isPrivate();
		result.type = PlaylistType.valueOf(this.getPlaylistType());
		return result;
	}

	@Override
	public int hashCode() {
		final long playlistID = this.getPlaylistID();
		// XOR of the two 32-bit halves plus 59. For example, ID 5 gives 5 + 59 = 64. The hash
		// depends only on the ID, so it agrees with equals.
		return (int)(playlistID ^ (playlistID >>> 32)) + 59;
	}

	public boolean isPrivate() {
		return isPrivate;
	}

	static final class EntryToTPlaylist implements Function<PlaylistStorageEntry, Playlist2> {
		@Override
		public Playlist2 apply(final PlaylistStorageEntry input) {
			return input.getTPlaylist();
		}
	}

	public static final class TPlaylistToEntry implements Function<Playlist2, PlaylistStorageEntry> {
		@Override
		public PlaylistStorageEntry apply(final Playlist2 input) {
			return PlaylistStorageEntry.create(input);
		}
	}
}
