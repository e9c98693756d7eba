/*
 * Turns files, URIs or upload data into bitmaps that are rendered on the application's background
 * executor, and keeps them in an LRU bitmap cache keyed by URI string. A URI request checks the
 * cache first. On a miss it looks in the running map, so concurrent requests for the same URI
 * share one in-flight future. Each newly started render gets a callback: on success it stores the
 * bitmap in the cache and drops the map entry, and on failure it logs the error and drops the
 * entry. A future of a file is chained into the URI path through an async function.
 */
package com.ralvera.android.app.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.utils.Android;
import com.ralvera.Size;
import com.ralvera.android.utils.StreamSupplier;
import com.ralvera.android.utils.images.BitmapRenderer;
import com.ralvera.android.utils.images.BitmapStreamRenderer;
import com.ralvera.core.connection.UploadData;
import com.ralvera.utils.BoundFunction;
import com.ralvera.utils.CallableSupplier;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.senab.bitmapcache.BitmapLruCache;

public class CachedBitmapRenderer {
    private static final Logger log = LoggerFactory.getLogger(CachedBitmapRenderer.class);

    private final BitmapLruCache bitmapCache;
    private final Context context;
    private final ListeningExecutorService renderingService;

    /**
     * Built once from the application's bitmap size hint and reused for every render this instance
     * submits.
     */
    private final BitmapRenderer<Callable<InputStream>> RENDERER;
    /**
     * Accessed only while synchronized on the map itself. It holds a URI's future from the moment
     * its render starts until that render's callback removes it.
     */
    private final Map<Uri, ListenableFuture<Bitmap>> running = Maps.newHashMap();

    private final Function<Uri, ListenableFuture<Bitmap>> uriRenderer = new RenderUri();
    private final RenderFileAsync renderFileAsync = new RenderFileAsync();


    public CachedBitmapRenderer(final WiperApplication application, final BitmapLruCache bitmapLruCache) {
        // Validate.notNull throws on a null cache and otherwise returns the argument, so the field
        // is never null.
        this.bitmapCache = Validate.notNull(bitmapLruCache);
        this.context = application.getApplicationContext();
        this.renderingService = application.getBackgroundTaskExecutor();

        final Size bitmapSize = application.getBitmapSizeHint();
        this.RENDERER = new BitmapStreamRenderer(bitmapSize);
    }


    public ListenableFuture<Bitmap> render(final ListenableFuture<File> fileFuture) {
        // The async function runs once the file future succeeds. A failed file future passes its
        // failure through and starts no render.
        return Futures.transformAsync(fileFuture, renderFileAsync);
    }

    public ListenableFuture<Bitmap> render(final File file) {
        // Files go through the URI path so they share caching and deduplication with URI requests;
        // the cache key becomes the file URI's string form.
        return render(Uri.fromFile(file));
    }

    public ListenableFuture<Bitmap> render(final UploadData uploadData) {
        return render(StreamSupplier.of(uploadData));
    }

    public ListenableFuture<Bitmap> render(final Uri uri) {
        // The cache is read before taking the lock, so a hit returns an already completed future
        // without touching the running map.
        final Bitmap cached = getFromCache(uri);

        if (cached == null) {
            synchronized (running) {
                ListenableFuture<Bitmap> existing = running.get(uri);

                if (existing == null) {
                    // Only the first caller for a URI gets here and submits a render; later
                    // callers get the same future until the callback removes it.
                    final CallableSupplier<InputStream> supplier = Android.getContentStreamSupplier(context, uri);
                    existing = render(supplier);
                    // The future is put in the map before the callback is added: a render that
                    // already finished runs the callback here, under this (reentrant) lock, and
                    // it must find the entry to remove.
                    running.put(uri, existing);
                    Futures.addCallback(existing, new CacheBitmapCallback(uri));
                }

                return existing;
            }
        } else {
            return Futures.immediateFuture(cached);
        }
    }


    private ListenableFuture<Bitmap> render(final CallableSupplier<InputStream> supplier) {
        // The renderer and the stream supplier are bound into one task on the background executor,
        // and the returned future completes with its bitmap or its failure.
        return renderingService.submit(BoundFunction.bind(RENDERER, supplier));
    }


    /**
     * The bitmap is cached before the map entry is removed, so later requests are answered from
     * the cache.
     */
    private void onBitmapReceived(final Uri uri, final Bitmap bitmap) {
        putToCache(uri, bitmap);
        removeFuture(uri);
    }

    /**
     * Failures are never cached, so the next request for the same URI starts a fresh render.
     */
    private void onDownloadFailure(final Uri uri, final Throwable t) {
        log.error("Failed to extract drawable from future due to exception", t);
        removeFuture(uri);
    }

    private void removeFuture(final Uri uri) {
        synchronized (running) {
            running.remove(uri);
        }
    }

    private Bitmap getFromCache(final Uri uri) {
        // Lookups go by uri.toString(), so distinct Uri objects with the same string share one
        // entry; a miss yields null.
        final BitmapDrawable drawable = bitmapCache.get(uri.toString());
        return (drawable == null) ? null : drawable.getBitmap();
    }

    private void putToCache(final Uri uri, final Bitmap bitmap) {
        bitmapCache.put(uri.toString(), bitmap);
    }


    public BitmapRenderer<Callable<InputStream>> getRENDERER() {
        return RENDERER;
    }

    /**
     * Exposes render(Uri) as a Guava Function, for example for transforming a future or collection
     * of URIs.
     */
    public Function<Uri, ListenableFuture<Bitmap>> getUriRenderer() {
        return uriRenderer;
    }


    /*= Private classes =*/
    private class RenderUri implements Function<Uri, ListenableFuture<Bitmap>> {
        @Override
        public ListenableFuture<Bitmap> apply(final Uri input) {
            return render(input);
        }
    }

    private class RenderFileAsync implements AsyncFunction<File, Bitmap> {
        @Override
        public ListenableFuture<Bitmap> apply(final File file) {
            return render(file);
        }
    }

    /**
     * One instance is created per newly started render and remembers the URI whose map entry it
     * must clear.
     */
    private class CacheBitmapCallback implements FutureCallback<Bitmap> {
        private final Uri uri;

        public CacheBitmapCallback(final Uri uri) {
            this.uri = uri;
        }

        @Override
        public void onSuccess(final Bitmap bitmap) {
            onBitmapReceived(uri, bitmap);
        }

        @Override
        public void onFailure(final Throwable t) {
            onDownloadFailure(uri, t);
        }
    }
}
