/*
 * Cache directory layout that places media in a fixed subfolder, under the optional media base
 * directory when given and under the data directory otherwise, and a temp folder under a separate
 * base directory.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import java.io.File;

public final class MediaDirs extends StandardCacheDirectories {
	private static final String mediaDirName = "Wiper" + File.separator + "Media";

	private final File mediaDir;
	private final File baseDir;

	public MediaDirs( File dataDir, File baseDir, Optional<File> mediaBaseDir, ConnectionSettings config){
		super(dataDir, config);

		if(mediaBaseDir.isPresent()){
			mediaDir = ensureDirectory(mediaBaseDir.get().getAbsolutePath(), mediaDirName);
		} else {
			mediaDir = ensureDirectory(dataDir.getAbsolutePath(), mediaDirName);
		}
		this.baseDir = baseDir;
	}

	@Override
	public File getAttachmentsDir(){
		return mediaDir;
	}

	@Override
	public File getTempDir(){
		// The path is rebuilt and passed to ensureDirectory on every call rather than stored.
		return ensureDirectory(baseDir.getAbsolutePath(), getTempCacheName());
	}

	@Override
	public ImmutableSet<File> getCacheDirs(){
		// Adds the media and temp folders to the base class's directories; as a set it holds each
		// directory once.
		return ImmutableSet.<File>builder()
			.addAll(super.getCacheDirs())
			.add(mediaDir)
			.add(getTempDir())
			.build();
	}

}
