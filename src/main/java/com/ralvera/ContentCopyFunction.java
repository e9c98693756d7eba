/*
 * Copies an input stream into a cache file that MimeTypes picks from the client API and the given
 * name, and returns that file once the copy is done.
 */
package com.ralvera;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

final class ContentCopyFunction implements ThrowingFunction<InputStream, File, IOException> {

	final WiperClientApi
	appContext;
	final String
	fileName;

	ContentCopyFunction(WiperClientApi appContext, String name) {
		this.appContext = appContext;
		this.fileName = name;
	}

	@Override
	public final File apply(@Nonnull InputStream stream) throws IOException {
		final File result = MimeTypes.getCacheFile(this.appContext, this.fileName);
		FileUtils.copy(stream, result);
		return result;
	}

}
