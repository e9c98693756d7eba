/*
 * Describes a playlist exchanged in JSON through public fields. Guava predicate and function
 * constants support filtering by privacy and extracting the ID or owner in collection pipelines.
 */
package com.ralvera;

import com.google.common.base.Predicate;
import com.google.common.base.Function;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.struct.PlaylistType;

public final class Playlist2 implements Identifiable<Long> {
	/**
	 * Keeps only playlists whose private flag is false.
	 */
	public static final Predicate<Playlist2> publicFilter = p -> !p.isPrivate;
	public static final Function<Playlist2, Long> idGetter = FunctionCombinators.idFunction();
	public static final Function<Playlist2, AccountId> ownerGetter = p -> p.owner;

	@JsonProperty("id") public long ID;
	@JsonProperty("type")  public PlaylistType type;
	@JsonProperty("owner") public AccountId owner;
	@JsonProperty("private") public boolean isPrivate;
	@JsonProperty("name") public String name;
	@JsonProperty("default") public boolean isDefault;
	@JsonProperty("organization") public AccountId organization;

	@Override public Long getID() {
		return ID;
	}

	/**
	 * Equality uses only the ID, type, owner and private flag. Name, default flag and organization
	 * are ignored, so two playlists that differ only in name compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof Playlist2)) return false;
		Playlist2 other = (Playlist2) o;
		if (ID != other.ID) return false;
		if (type == null ? other.type != null : !type.equals(other.type)) return false;
		if (owner == null ? other.owner != null : !owner.equals(other.owner)) return false;
		return isPrivate == other.isPrivate;
	}

	/**
	 * Hashes the same four fields as equals, so equal playlists always produce the same hash.
	 */
	@Override
	public int hashCode() {
		int result = 59 + Long.valueOf(ID).hashCode();
		result = result * 59 + (type == null ? 0 : type.hashCode());
		result = result * 59 + (owner == null ? 0 : owner.hashCode());
		return result * 59 + (isPrivate ? 79 : 97);
	}

	@Override
	public String toString() {
		return "TPlaylist(ID=" + ID + ", type=" + type + ", owner=" + owner + ", isPrivate=" + isPrivate + ")";
	}
}
