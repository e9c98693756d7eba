/*
 * Supplies the directory for each kind of cached client data.
 */
package com.ralvera.client.cache;

import java.io.File;

public interface CacheLayout {
	File getServerConfigCacheDir();
	File getAvatarCacheDir();
	File getDatabaseCacheDir();
	File getAttachmentCacheDir();
}
