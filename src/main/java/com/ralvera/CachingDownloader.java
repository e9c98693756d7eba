/*
 * Picasso downloader that stores each fetched image as a file in a www_img folder under the
 * supplied directory, with a path derived from a hash of the URI. load serves the file when it
 * exists and otherwise downloads it over HTTP first, so the returned stream always reads from
 * disk.
 */
package com.ralvera;

import com.google.common.base.Supplier;
import com.google.common.base.Function;
import android.net.Uri;

import com.google.common.base.Suppliers;
import com.squareup.picasso.Downloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.annotation.Nonnull;

public final class CachingDownloader implements Downloader {
	private final HashedFilePathResolver resolver;
	
	public CachingDownloader(Supplier<File> dir) {
		// Suppliers.compose reapplies the function on every get, so the www_img path follows
		// whatever directory the supplier currently returns.
		resolver = new HashedFilePathResolver(
				Suppliers.compose(new Function<File, File>() {
					          @Override
					          public final File apply(@Nonnull File input) {
						          return new File(input.getAbsolutePath() + File.separator
						                          + "www_img");
					          }
				          },
				            dir)
		);
	}
	
	@Override
	public final void shutdown() {
	}

	@Override
	public final Response load(Uri uri, int networkPolicy) throws IOException {
		File file = resolver.fileFor(uri);
		// Any existing file at the hashed path counts as cached, whatever its age.
		boolean cacheHit = file.isFile();
		
		if (!cacheHit) {
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(uri.toString())
					.openConnection();
			
			urlConnection.setUseCaches(false);
			
			int responseCode = urlConnection.getResponseCode();
			// A status of 300 or above fails the load with the code and network policy attached,
			// and no file is written.
			if (responseCode >= 300) {
				urlConnection.disconnect();
				throw new ResponseException(responseCode + " " + urlConnection.getResponseMessage(),
				                            networkPolicy, responseCode);
			}
			
			InputStream input = urlConnection.getInputStream();
			try {
				FileUtils.copyToFile(urlConnection.getInputStream(), file);
			} finally {
				Closeables.closeQuietly(input);
			}
		}
		
		long fileSize = file.length();
		// The reported length is the file size on disk, for cache hits and fresh downloads alike.
		return new Response(new FileInputStream(file), cacheHit, fileSize);
	}
	
}
