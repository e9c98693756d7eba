package com.ralvera;

import java.io.File;
import java.io.IOException;
import com.google.common.base.Supplier;

public abstract class CacheFileResolver<Key> {

	private final Supplier<File> directory;

	public CacheFileResolver(Supplier<File> cacheDirectory) {
		this.directory = cacheDirectory;
	}

	public final File fileFor(Key key) {
		File result = new File(directory.get().getAbsolutePath() + File.separator + relativePath(Checks.checkNotNull(key)));
		// A directory that can't be made shows later, when the file is written.
		GeneralUtils.ensureDirectory(result.getParentFile());

		return result;
	}

	public abstract String relativePath(Key key);

}
