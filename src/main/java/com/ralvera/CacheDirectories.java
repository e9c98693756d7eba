package com.ralvera;

import com.google.common.collect.ImmutableSet;

import java.io.File;

public interface CacheDirectories {

	/**
	 * Directories that are deleted when the caches are cleaned up.
	 * @return set of cache directories.
	 */
	ImmutableSet<File> getCacheDirs();

	/**
	 * @return avatar directory.
	 */
	File getAvatarDir();

	File getAttachmentsRoot();

	/**
	 * Server-wide directory, shared by all user accounts.
	 */
	File getConfigDir();

	/**
	 * Per-user directory for cached store files.
	 */
	File getCacheDir();

	/**
	 * @return attachments directory.
	 */
	File getAttachmentsDir();

	File getTempDir();

	/**
	 * @return movies directory.
	 */
	File getMoviesDir();
}
