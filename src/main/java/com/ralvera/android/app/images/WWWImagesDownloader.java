/*
 * Picasso downloader that serves images from an on-disk cache, fetching them over HTTP into the
 * cache file on a miss. load always answers from the cache file, so the response stream reads from
 * disk in both cases. The boolean passed to Response is true only when the file existed before the
 * call.
 */
package com.ralvera.android.app.images;

import android.net.Uri;

import com.google.common.base.Supplier;
import com.squareup.picasso.Downloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import com.squareup.picasso.Downloader.ResponseException;

public class WWWImagesDownloader implements Downloader {
    private final WWWImagesCache cache;

    public WWWImagesDownloader(Supplier<File> cacheDirSupplier) {
        this(wwwImagesCacheDir(cacheDirSupplier));
    }

    public WWWImagesDownloader(File cacheRoot) {
        cache = new WWWImagesCache(cacheRoot);
    }

    @Override
    public Response load(Uri uri, boolean localCacheOnly) throws IOException {
        final File cachedImageFile = cache.getFileFor(uri);
        final boolean cachedFileExists;

        if (cachedImageFile.isFile()) {
            cachedFileExists = true;
        } else {
            cachedFileExists = false;
            final HttpURLConnection imageConnection = getUriConnection(uri);
            InputStream webStream = imageConnection.getInputStream();
            try {
                FileUtils.copyInputStreamToFile(imageConnection.getInputStream(), cachedImageFile);
            } catch (IOException e) {
                // Removing the partly written file keeps a truncated download from being served as
                // a cache hit on the next call.
                FileUtils.deleteQuietly(cachedImageFile);
                throw e;
            } finally {
                IOUtils.closeQuietly(webStream);
            }
        }

        final long contentLength = cachedImageFile.length();
        return new Response(new FileInputStream(cachedImageFile), cachedFileExists, contentLength);
    }

    private static HttpURLConnection getUriConnection(Uri uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setUseCaches(false);
        int responseCode = connection.getResponseCode();
        // Any status of 300 or above, redirects included, is treated as a failure; the connection
        // is closed before throwing.
        if (responseCode >= 300) {
            connection.disconnect();
            throw new ResponseException(responseCode + " " + connection.getResponseMessage());
        }
        return connection;
    }

    private static File wwwImagesCacheDir(Supplier<File> cacheDirSupplier) {
        // Images live in a "www_img" subdirectory of the directory the supplier returns at
        // construction time.
        return new File(cacheDirSupplier.get().getAbsolutePath() + File.separator + "www_img");
    }
}
