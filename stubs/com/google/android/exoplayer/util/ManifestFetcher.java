/*
 * Stand-in for ExoPlayer 1.x (not served; see ExoPlayer.java in this folder): only the members the
 * app calls. Loads a manifest once: it reads the URL on a thread of its own, with the data source's user agent and request properties, and hands the parsed manifest or the error to the callback on the given looper.
 */
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public final class ManifestFetcher<T> {
    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String manifestUri;
    private final DefaultHttpDataSource dataSource;
    private final UriLoadable.Parser<T> parser;

    public ManifestFetcher(String manifestUri, DefaultHttpDataSource dataSource, UriLoadable.Parser<T> parser) {
        this.manifestUri = manifestUri;
        this.dataSource = dataSource;
        this.parser = parser;
    }

    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        final Handler handler = new Handler(callbackLooper);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URLConnection connection = new URL(manifestUri).openConnection();
                    connection.setRequestProperty("User-Agent", dataSource.userAgent);
                    synchronized (dataSource.requestProperties) {
                        for (Map.Entry<String, String> property : dataSource.requestProperties.entrySet()) {
                            connection.setRequestProperty(property.getKey(), property.getValue());
                        }
                    }
                    try (InputStream in = connection.getInputStream()) {
                        final T manifest = parser.parse(manifestUri, in);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSingleManifest(manifest);
                            }
                        });
                    }
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSingleManifestError(e);
                        }
                    });
                }
            }
        }, "ManifestFetcher").start();
    }
}
