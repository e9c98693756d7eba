/*
 * Maps one user profile to directories under a cache root, naming them after the profile's server
 * URI and login. The avatar and config directories depend only on the server, so all logins on
 * that server share them. The attachment and database directories also include the login. Each
 * getter ensures its directory exists before returning it, recreating it if it was removed.
 */
package com.ralvera.client.cache;

import com.ralvera.core.connection.UserProfile;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class StandardCacheLayout implements CacheLayout {
	/**
	 * This is the value URI.getPort() returns when the URI has no port, in which case no port
	 * suffix is added.
	 */
	private final static int DEFAULT_PORT = -1;
	
	private final File cacheRootDirectory;
	private final UserProfile userProfile;
	
	
	/**
	 * Fails fast: a null root throws NullPointerException, and a root that is missing, not a
	 * directory or not writable throws IllegalArgumentException.
	 */
	public StandardCacheLayout(File cacheRootDirectory, UserProfile userProfile) {
		Validate.notNull(cacheRootDirectory, "Standard cache needs root directory");
		Validate.isTrue(cacheRootDirectory.exists(), "Cache root must exist");
		Validate.isTrue(cacheRootDirectory.isDirectory(), "Cache root must be a directory");
		Validate.isTrue(cacheRootDirectory.canWrite(), "Cache root must be writable");
		
		this.cacheRootDirectory = cacheRootDirectory;
		this.userProfile = Validate.notNull(userProfile);
	}
	
	@Override
	public File getAvatarCacheDir() {
		return relativeExistingDirectory( 
				toDirectoryName(userProfile.getServerUri()) + File.separator + ".avatar");
	}
	
	@Override
	public File getAttachmentCacheDir() {
		return relativeExistingDirectory(
				userProfileCacheDirectory(userProfile) + File.separator + "attachments");
	}
	
	@Override
	public File getDatabaseCacheDir() {
		return relativeExistingDirectory(
				userProfileCacheDirectory(userProfile) + File.separator + "cache");
	}
	
	@Override
	public File getServerConfigCacheDir() {
		return relativeExistingDirectory(
				serverInfoCacheDirectory(userProfile) + File.separator + "config");
	}

	
	/**
	 * A regular file in the way is deleted and replaced by a directory. Any IOException is
	 * rethrown as an IllegalStateException.
	 */
	private File relativeExistingDirectory(String relativePath) {
		try {
			File file = new File(cacheRootDirectory.getAbsolutePath() + File.separator + relativePath); 
			if (file.exists()) { 
				if (!file.isDirectory()) {
					FileUtils.forceDelete(file);
					FileUtils.forceMkdir(file);
				}
			} else {
				FileUtils.forceMkdir(file);
			}

			return file;
		} catch (IOException e) {
			throw new IllegalStateException("Cache handling failed", e);
		}
	}
	

	private static String serverInfoCacheDirectory(UserProfile profile) {
		return toDirectoryName(profile.getServerUri());
	}
	
	private static String userProfileCacheDirectory(UserProfile profile) {
		return toDirectoryName(profile.getServerUri()) + File.separator + profile.getLogin();
	}
	
	/**
	 * Builds the name from the host, then _port if a port is given, then _ and the path with the
	 * platform separator replaced by underscores. A blank path or a root path is left out. With
	 * '/' as the separator, host h, port 8443 and path /api give h_8443__api.
	 */
	private static String toDirectoryName(URI uri) {
		StringBuilder builder = new StringBuilder( uri.getHost() );
		int port = uri.getPort();
		if (port != DEFAULT_PORT) {
			builder.append('_').append(port);
		}
		
		String path = uri.getPath();
		if (StringUtils.isNotBlank(path) && !"/".equals(path)) {
			builder.append('_').append(path.replace(File.separatorChar, '_'));
		}
		
		return builder.toString();
	}
}
