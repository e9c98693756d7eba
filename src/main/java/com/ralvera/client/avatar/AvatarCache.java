/*
 * Stores avatar files on disk under a key of type FlakeId, with one instance for each avatar
 * entity type and size.
 */
package com.ralvera.client.avatar;

import com.ralvera.FlakeId;
import com.ralvera.core.type.UAvatarEntityType;
import com.ralvera.core.type.UAvatarSize;
import com.ralvera.utils.cache.FileCache;

import java.io.File;

import org.apache.commons.lang3.Validate;

public class AvatarCache extends FileCache<FlakeId> {
	private final UAvatarEntityType entityType;
	private final UAvatarSize avatarSize;
	
	/**
	 * Both the entity type and the size must be non-null, or Validate.notNull throws
	 * NullPointerException.
	 */
	public AvatarCache(File cacheRoot, UAvatarEntityType entityType, UAvatarSize avatarSize) {
		super(cacheRoot);
		
		this.entityType = Validate.notNull(entityType); 
		this.avatarSize = Validate.notNull(avatarSize); 
	}

	@Override
	protected String pathForKey(FlakeId avatarID) {
		// Joins the entity type, the size and the id with the platform separator, so each pair of
		// type and size gets its own branch, shaped like TYPE/SIZE/id.
		return entityType.toString() + File.separator + avatarSize.toString() + File.separator + 
				avatarID.toString();
	}

	public UAvatarSize getAvatarSize() {
		return avatarSize;
	}

	public UAvatarEntityType getEntityType() {
		return entityType;
	}

}
