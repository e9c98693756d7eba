/*
 * Fetches avatars of one entity type and size from the network and keeps them in an AvatarCache
 * under the layout's avatar directory. The NetworkResourceCache base receives that cache at
 * construction. downloadFile supplies the fetch step: the context's avatar connection writes the
 * avatar into the given target file.
 */
package com.ralvera.client.avatar;

import com.ralvera.FlakeId;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.WiperClientContext;
import com.ralvera.core.type.UAvatarEntityType;
import com.ralvera.core.type.UAvatarSize;
import com.ralvera.utils.cache.NetworkResourceCache;

import java.io.File;

import org.apache.commons.lang3.Validate;

public class AvatarProvider extends NetworkResourceCache<FlakeId> {
	private final WiperClientContext context;
	private final UAvatarEntityType entityType;
	private final UAvatarSize avatarSize;
	
	
	public AvatarProvider(WiperClientContext context, UAvatarEntityType entityType, UAvatarSize avatarSize) {
		// createCache must be static because it runs before any field is set. It reads the
		// context's layout, so a null context fails there with NullPointerException.
		super(createCache(context, entityType, avatarSize));
		
		this.context = context;
		this.entityType = Validate.notNull(entityType);
		this.avatarSize = Validate.notNull(avatarSize);
	}

	@Override
	public ListenableFuture<File> downloadFile(FlakeId uFlakeID, File targetFile) {
		// Uses the type and size fixed at construction, so only the id varies per call.
		return context.getAvatarConnection().downloadAvatar(entityType, uFlakeID, avatarSize, targetFile);
	}

	public UAvatarEntityType getEntityType() {
		return entityType;
	}

	public UAvatarSize getAvatarSize() {
		return avatarSize;
	}

	private static AvatarCache createCache(WiperClientContext context, UAvatarEntityType entityType, UAvatarSize avatarSize) {
		return new AvatarCache(context.getCacheLayout().getAvatarCacheDir(), entityType, avatarSize);
	}
}
