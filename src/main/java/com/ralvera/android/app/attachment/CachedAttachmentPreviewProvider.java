/*
 * Gives UI code a way to get a preview drawable without waiting: each call either returns the
 * cached drawable at once or starts one download-and-render for that preview and returns absent.
 * Bitmaps are stored in the shared bitmap LRU cache under a key prefixed with "attachment/", and
 * observers are notified when a bitmap arrives, so they can call get again and find it cached. A
 * map of pending callbacks keyed by cache ID keeps repeated calls for the same preview from
 * starting duplicate loads while one is in flight.
 */
package com.ralvera.android.app.attachment;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.client.attachment.Attachment;
import com.ralvera.utils.observers.Observable;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.senab.bitmapcache.BitmapLruCache;

public class CachedAttachmentPreviewProvider implements Observable<CachedAttachmentPreviewProvider>
{
    private static final Logger log = LoggerFactory.getLogger(CachedAttachmentPreviewProvider.class);

    private final ObservableSupport<CachedAttachmentPreviewProvider> observableSupport = new ObservableSupport<>(this);
    private final Map<String, Bitmap> cache = Maps.newHashMap();
    private final AndroidAttachmentPreviewProvider attachmentProvider;
    /**
     * Holds one entry per preview whose load is still running; the entry is removed when that load
     * succeeds or fails.
     */
    private final Map<String, FutureCallback<Bitmap>> callbacks = Maps.newHashMap();
    private final BitmapLruCache bitmapCache;

    public CachedAttachmentPreviewProvider(AndroidAttachmentPreviewProvider provider, BitmapLruCache cache)
    {
        this.attachmentProvider = Validate.notNull(provider);
        this.bitmapCache = Validate.notNull(cache);
    }

    /**
     * Returns a drawable only when it is available without blocking: a cache hit, or a load whose
     * future is already done.
     */
    public Optional<Drawable> get(Attachment.Preview preview)
    {
        String cacheID = preview.getCacheID();

        Optional<Drawable> result;
        Drawable boundDrawable = getFromCache(cacheID);

        if (boundDrawable == null)
        {
            if (!callbacks.containsKey(cacheID))
            {
                ListenableFuture<Bitmap> bitmapFuture = attachmentProvider.get( preview );
                // A future that is already complete is consumed here, so the drawable can be
                // returned from this call instead of after a notification.
                if (bitmapFuture.isDone())
                {
                    try
                    {
                        Bitmap bitmap = bitmapFuture.get();
                        onBitmapReceived(cacheID, bitmap);

                        // Reading back from the cache yields the Drawable form, or absent if
                        // nothing is found under the key.
                        return Optional.fromNullable( getFromCache(cacheID) );
                    }
                    catch (Exception e)
                    {
                        // No pending entry was added on this path, so the next call starts the
                        // download again; this call falls through to absent.
                        log.error("Failed to extract drawable from future due to exception", e);
                    }
                }
                else
                {
                    // The entry is registered before the callback is attached, so a callback that
                    // runs right away still finds the entry to remove.
                    GetDrawableCallback callback = new GetDrawableCallback(cacheID);
                    callbacks.put(cacheID, callback);

                    Futures.addCallback(bitmapFuture, callback, WiperApplication.getInstance().getExecutor());
                }
            }

            // Absent covers a load just started, a load already in flight, and a failure on the
            // synchronous path.
            result = Optional.absent();
        }
        else
        {
            result = Optional.of(boundDrawable);
        }

        return result;
    }

    /**
     * Routes the asynchronous result for one cache ID back into the provider.
     */
    private class GetDrawableCallback implements FutureCallback<Bitmap>
    {
        private final String ID;

        @Override
        public void onSuccess(Bitmap result)
        {
            onBitmapReceived(ID, result);
        }

        @Override
        public void onFailure(Throwable t)
        {
            // On failure the callback entry is removed, so the next call tries the download again.
            callbacks.remove(ID);
            log.error("Got error on getting avatar, ", t);
        }

        public GetDrawableCallback(String cacheID)
        {
            this.ID = cacheID;
        }
    }

    /**
     * Caches first, then clears the pending entry, then notifies, so an observer that calls get
     * finds the cached drawable and no stale pending entry.
     */
    private void onBitmapReceived(String cacheID, Bitmap bitmap)
    {
        putToCache(cacheID, bitmap);
        callbacks.remove(cacheID);
        observableSupport.notifyObservers();
    }

    private void putToCache(String cacheID, Bitmap bitmap)
    {
        bitmapCache.put(getAvatarCacheURL(cacheID), bitmap);
    }

    private Drawable getFromCache(String cacheID)
    {
        return bitmapCache.get(getAvatarCacheURL(cacheID));
    }


    /**
     * Example: cache ID "42" maps to key "attachment/42"; the prefix keeps these keys apart from
     * any other entries in the same cache.
     */
    private String getAvatarCacheURL(String cacheID)
    {
        return "attachment/" + cacheID;
    }

    // Notification support
    @Override
    public void addObserver(Observer<? super CachedAttachmentPreviewProvider> observer)
    {
        observableSupport.addObserver(observer);
    }

    @Override
    public void notifyObservers()
    {
        // Lets callers trigger a notification without a new bitmap having arrived.
        observableSupport.notifyObservers();
    }

    @Override
    public int observersCount()
    {
        return observableSupport.observersCount();
    }

    @Override
    public void removeObserver(Observer<? super CachedAttachmentPreviewProvider> observer)
    {
        observableSupport.removeObserver(observer);
    }

    @Override
    public void removeObservers()
    {
        observableSupport.removeObservers();
    }
}
