/*
 * Runs cache writes and removals for batches of media items on a caller-supplied executor,
 * returning one future per batch. Each batch is a single task that handles its items in iteration
 * order; if a cache call throws, the later items are skipped and the future fails.
 */
package com.ralvera.android.app.wipermedia.cache;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.ralvera.client.media.MediaItem;
import com.ralvera.GeneralUtils;

import java.util.Collections;

import org.apache.commons.lang3.Validate;

public class AsyncMediaCache {

    private final ListeningExecutorService executor;
    private final AbstractCacheProvider cache;

    public AsyncMediaCache(final ListeningExecutorService executor, final AbstractCacheProvider cacheProvider) {
        // Validate.notNull throws NullPointerException for a null argument, so a missing executor
        // or provider fails at construction rather than on first use.
        this.executor = Validate.notNull(executor);
        this.cache = Validate.notNull(cacheProvider);
    }

    public ListenableFuture<Void> put(final Iterable<MediaItem> items) {
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                // The iterable is read only when the task runs, so it must still be valid then;
                // the boolean returned by cacheMedia is not collected.
                for (MediaItem item : items) {
                    cache.cacheMedia(item);
                }
            }
        }, GeneralUtils.nullVoid);
    }

    public final ListenableFuture<Void> put(final MediaItem item) {
        return put(Collections.singleton(item));
    }

    public ListenableFuture<Void> remove(final Iterable<MediaItem> items) {
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                for (MediaItem item : items) {
                    cache.clearCacheMedia(item);
                }
            }
        }, GeneralUtils.nullVoid);
    }

    public final ListenableFuture<Void> remove(final MediaItem item) {
        return remove(Collections.singleton(item));
    }
}
