/*
 * Value type naming an avatar image by entity type, id and size, convertible to and from a
 * wiper.avatar URI that the avatar request handler can serve. toUri writes the type as the
 * authority and the id and size as path segments; fromUri reads them from the same places, so the
 * two convert back and forth. The static factories pick the original size or px_128 for account
 * and room avatars.
 */
package com.ralvera;

import com.google.common.base.Function;
import android.net.Uri;

import com.ralvera.core.type.UAvatarEntityType;
import com.ralvera.core.type.UAvatarSize;

import java.util.List;

public final class WiperAvatar {
	/**
	 * Shared function form of roomThumbnail, usable wherever a Function from room id to avatar is
	 * expected.
	 */
	public static final Function<FlakeId, WiperAvatar> ROOM_THUMBNAIL = new RoomThumbnailFunction();
	
	/**
	 * Package-private so the avatar request handler can read the type, id and size directly to
	 * choose a fetcher.
	 */
	final UAvatarEntityType entityType;
	final FlakeId id;
	final UAvatarSize size;
	
	private WiperAvatar(UAvatarEntityType entityType, FlakeId id, UAvatarSize size) {
		this.entityType = entityType;
		this.id = id;
		this.size = size;
	}
	
	public static WiperAvatar fromUri(Uri uri) {
		List<String> segments = uri.getPathSegments();
		
		// Requires the wiper.avatar scheme and at least two path segments; any further segments
		// are ignored.
		if (!isAvatarUri(uri) || segments.size() < 2) throw new IllegalArgumentException(
				"Invalid URI: " + uri);
		
		// The authority is the entity type, segment 0 the id and segment 1 the size, in the order
		// toUri writes them.
		UAvatarEntityType entityType = UAvatarEntityType.valueOf(uri.getAuthority());
		UAvatarSize size = UAvatarSize.fromString(segments.get(1));
		FlakeId id = FlakeId.fromString(segments.get(0));
		return new WiperAvatar(entityType, id, size);
	}
	
	public static boolean isAvatarUri(Uri uri) {
		return StringUtils2.equals((CharSequence) uri.getScheme(), (CharSequence) "wiper.avatar");
	}
	
	/**
	 * Full-size account avatar; the thumbnail factories below differ only in using px_128.
	 */
	public static WiperAvatar accountAvatar(FlakeId accountId) {
		return new WiperAvatar(UAvatarEntityType.account, accountId, UAvatarSize.original);
	}
	
	public static WiperAvatar accountThumbnail(FlakeId accountId) {
		return new WiperAvatar(UAvatarEntityType.account, accountId, UAvatarSize.px_128);
	}
	
	public static WiperAvatar roomAvatar(FlakeId roomId) {
		return new WiperAvatar(UAvatarEntityType.room, roomId, UAvatarSize.original);
	}
	
	public static WiperAvatar roomThumbnail(FlakeId roomId) {
		return new WiperAvatar(UAvatarEntityType.room, roomId, UAvatarSize.px_128);
	}
	
	public Uri toUri() {
		return Uri.parse(
				"wiper.avatar://" + entityType.toString() + "/" + id.toString() + "/" + size.toString());
	}
	
	/**
	 * Two avatars are equal when entity type, id and size are all equal, and a null field matches
	 * only null.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof WiperAvatar)) return false;
		final WiperAvatar other = (WiperAvatar) o;
		
		final Object this$entityType = this.entityType;
		final Object other$entityType = other.entityType;
		if (this$entityType == null
		    ? other$entityType != null
		    : !this$entityType.equals(other$entityType)) {
			return false;
		}
		
		final Object this$id = this.id;
		final Object other$id = other.id;
		if (this$id == null ? other$id != null : !this$id.equals(other$id)) {
			return false;
		}
		
		final Object this$size = this.size;
		final Object other$size = other.size;
		if (this$size == null ? other$size != null : !this$size.equals(other$size)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * The hash is ((1*59 + type)*59 + id)*59 + size, with 43 standing for a null field, so equal
	 * avatars hash alike.
	 */
	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;

		final Object $entityType = this.entityType;
		result = result * PRIME + ($entityType == null ? 43 : $entityType.hashCode());
		
		final Object $id = this.id;
		result = result * PRIME + ($id == null ? 43 : $id.hashCode());
		
		final Object $size = this.size;
		result = result * PRIME + ($size == null ? 43 : $size.hashCode());
		
		return result;
	}
	
	@Override
	public String toString() {
		return "WiperAvatar(type=" + this.entityType + ", ID=" + this.id + ", size=" + this.size
		       + ")";
	}
	
	static final class RoomThumbnailFunction implements Function<FlakeId, WiperAvatar> {
		@Override
		public final WiperAvatar apply(FlakeId input) {
			return roomThumbnail(input);
		}
	}
}
