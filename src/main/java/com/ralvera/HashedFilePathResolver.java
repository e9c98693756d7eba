/*
 * Maps an image URI to a cache path built from nested folders named after its hash, so equal URIs
 * always resolve to the same file and files spread over many folders.
 */
package com.ralvera;

import android.net.Uri;

import java.io.File;
import com.google.common.base.Supplier;

public final class HashedFilePathResolver extends CacheFileResolver {
	public HashedFilePathResolver(Supplier<File> dir) {
		super(dir);
	}
	
	/**
	 * Callers must pass a Uri; any other type fails the cast with ClassCastException.
	 */
	@Override
	public final String relativePath(Object resourceId) {
		return toHashedPath((Uri) resourceId);
	}
	
	// Spreads the hash over nested folders: ab/cd/ef/gh/ij/rest
	private static String toHashedPath(Uri resourceId) {
		// The hash text needs at least ten characters, or the substring calls throw.
		String hash = Md5Hash.md5(resourceId.toString()).toString();
		return hash.substring(0, 2) + File.separator + hash.substring(2, 4) + File.separator
		       + hash.substring(4, 6) + File.separator + hash.substring(6, 8) + File.separator
		       + hash.substring(8, 10) + File.separator + hash.substring(10);
	}
	
}
