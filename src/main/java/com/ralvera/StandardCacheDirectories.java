/*
 * Lays out cache directories under one writable root. Per-user directories sit under
 * host[_port][_path]/user, and server-wide ones under the host part alone. Every getter rebuilds
 * the path from the connection settings and goes through ensureDirectory, so each call also
 * creates the directory when it is missing.
 */
package com.ralvera;

import static com.ralvera.Checks.checkArgument;
import static com.ralvera.Checks.checkNotNull;

import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandardCacheDirectories implements CacheDirectories {

	private static final Logger log = LoggerFactory.getLogger(StandardCacheDirectories.class);

	private final File root;
	private final ConnectionSettings connectionSettings;

	public StandardCacheDirectories(File baseCacheDir, ConnectionSettings connectionSettings) {
		checkNotNull(baseCacheDir, "Standard cache needs root directory");
		checkArgument(baseCacheDir.exists(), "Cache root must exist");
		checkArgument(baseCacheDir.isDirectory(), "Cache root must be a directory");
		// Checked only here; the root is not checked again later.
		checkArgument(baseCacheDir.canWrite(), "Cache root must be writable");

		this.root = baseCacheDir;
		this.connectionSettings = checkNotNull(connectionSettings);
	}

	private File resolveDir(String name) {
		return ensureDirectory(this.root.getAbsolutePath(), name);
	}

	public static File ensureDirectory(String parentName, String dirName) {
		String fullName = parentName + File.separator + dirName;
		File dir = new File(fullName);
		try {
			if (dir.exists()) {
				if (!dir.isDirectory()) {
					// Something other than a directory is in the way; replace it with a directory.
					FileUtils.forceDelete(dir);
					FileUtils.forceMkdir(dir);
				}
			} else {
				FileUtils.forceMkdir(dir);
			}
		} catch(IOException e) {
			// Failures are only logged. The File is returned either way, so a caller may get a
			// path that does not exist or is not a directory.
			log.error("Cache directory " + fullName + " creation failed", e);
		}
		return dir;
	}

	private static String rootName(ConnectionSettings connectionSettings) {
		URI serverUri = connectionSettings.getServerUri();
		String hostPortPathName = hostPortPathName(serverUri);
		return hostPortPathName + File.separator + connectionSettings.getUserName();
	}

	private static String hostPortPathName(URI serverUri) {
		// The URI must have a host; a null host makes this constructor throw NullPointerException.
		StringBuilder r = new StringBuilder(serverUri.getHost());
		int port = serverUri.getPort();
		// A port of -1 means the URI names none, so nothing is added for it.
		if(port != -1) {
			r.append('_').append(port);
		}
		String path = serverUri.getPath();
		// An empty or root path adds nothing. A path of /api becomes _api and is appended after
		// its own underscore, giving __api.
		if(StringUtils2.hasContent(path) && !"/".equals(path)) {
			// Substitute separators with _ so the path becomes part of a single directory name.
			r.append('_').append(path.replace(File.separatorChar, '_'));
		}
		return r.toString();
	}

	@Override
	public final File getAttachmentsRoot() {
		return resolveDir(rootName(this.connectionSettings) + File.separator + "attachments");
	}

	@Override
	public final File getCacheDir() {
		return resolveDir(rootName(this.connectionSettings) + File.separator + "cache");
	}

	/**
	 * Directory for server scoped data that doesn't depend on the user account on the server.
	 * @return the directory that stores data local to the server, not depending on the user account on the server. 
	 */
	@Override
	public final File getConfigDir() {
		// Sits under the server name only and is not in getCacheDirs, so it is shared by all users
		// and survives cleanup.
		return resolveDir(hostPortPathName(this.connectionSettings.getServerUri()) + File.separator + "config");
	}

	@Override
	public final File getMoviesDir() {
		return resolveDir(rootName(this.connectionSettings) + File.separator + "movies");
	}

	public final String getTempCacheName() {
		// The temp directory lies inside the attachments directory, so deleting the attachments
		// root also removes it.
		return rootName(this.connectionSettings) + File.separator + "attachments" + File.separator + "__tempCache__";
	}

	@Override
	public File getAttachmentsDir() {
		// Resolves to the same path as getAttachmentsRoot.
		return resolveDir(rootName(this.connectionSettings) + File.separator + "attachments");
	}

	@Override
	public File getTempDir() {
		return resolveDir(getTempCacheName());
	}

	@Override
	public ImmutableSet<File> getCacheDirs() {
		// Resolving each entry creates it before cleanup deletes it. The avatar directory is
		// server-wide, so deleting it removes the avatars seen by every user of that server.
		return ImmutableSet.of(getTempDir(), getAttachmentsRoot(), getAvatarDir(), getCacheDir());
	}

	@Override public final File getAvatarDir() {
		// Placed under the server name, not under the user, unlike the attachment, cache and movie
		// directories.
		return resolveDir(hostPortPathName(this.connectionSettings.getServerUri()) + File.separator + ".avatar");
	}
}
