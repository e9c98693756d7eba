/*
 * Gives UI code avatar drawables without blocking: a lookup by unit ID returns the cached
 * drawable, or starts one load through the wrapped avatar provider and returns absent. A lookup by
 * upload data returns a drawable future rendered from that data and does not touch the cache.
 * Cache keys combine the provider's entity type, avatar size and the ID, which keeps avatars of
 * different kinds apart in one shared cache. Pending loads are tracked per ID so repeated lookups
 * do not start duplicate downloads; when an asynchronous load ends, whether it succeeds or fails,
 * its entry is dropped and observers are notified so they can look again.
 */
package com.ralvera.android.app.avatar;

import com.ralvera.FlakeId;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.utils.images.DrawableRenderer;
import com.ralvera.core.connection.UploadData;
import com.ralvera.utils.observers.Observable;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.senab.bitmapcache.BitmapLruCache;

public class CachedAvatarProvider implements Observable<CachedAvatarProvider>
{
    private static final Logger log = LoggerFactory.getLogger(CachedAvatarProvider.class);

    /**
     * Converts bitmaps to drawables for the upload-data path.
     */
    private final DrawableRenderer<Bitmap> bitmapRenderer = WiperApplication.getInstance().getBitmapRenderer();

    private final ObservableSupport<CachedAvatarProvider> observableSupport = new ObservableSupport<>(this);

    private final AndroidAvatarProvider avatarProvider;
    /**
     * One entry per ID with a load in flight; it is added before the callback is attached and
     * removed on success or failure.
     */
    private final Map<FlakeId, FutureCallback<Bitmap>> callbacks = Maps.newHashMap();
    private final BitmapLruCache bitmapCache;

    public CachedAvatarProvider(AndroidAvatarProvider provider, BitmapLruCache cache)
    {
        this.avatarProvider = Validate.notNull(provider);
        this.bitmapCache = Validate.notNull(cache);
    }

    public Optional<Drawable> get(FlakeId userID)
    {
        // A null ID yields absent without starting a load.
        return (userID == null) ? Optional.<Drawable>absent() : getFromCacheOrLoad(userID);
    }

    public ListenableFuture<Drawable> get(UploadData data)
    {
        ListenableFuture<Bitmap> bitmapFuture = avatarProvider.render(data);
        // Conversion to a drawable runs on the GUI task executor; this path skips the cache and
        // the pending map, so each call renders again.
        return Futures.transform(bitmapFuture, bitmapRenderer, WiperApplication.getInstance().getGuiTaskExecutor());
    }

    private Optional<Drawable> getFromCacheOrLoad(FlakeId userID)
    {
        Optional<Drawable> result;
        Drawable boundDrawable = getFromCache(userID);

        if (boundDrawable == null)
        {
            if (!callbacks.containsKey(userID))
            {
                ListenableFuture<Bitmap> bitmapFuture = avatarProvider.get(userID);
                // A future that is already done is consumed here, and the drawable is returned
                // from this call.
                if (bitmapFuture.isDone())
                {
                    try
                    {
                        Bitmap bitmap = bitmapFuture.get();
                        // The drawable is returned from this call, so observers are not notified.
                        putToCache(userID, bitmap);

                        // The drawable is read back from the cache, so this is absent if nothing
                        // is found under the key.
                        return Optional.fromNullable( getFromCache(userID) );
                    }
                    catch (Exception e)
                    {
                        // No pending entry was added, so the next lookup retries the load.
                        log.error("Failed to extract drawable from future due to exception", e);
                    }
                }
                else
                {
                    GetBitmapCallback callback = new GetBitmapCallback(userID);
                    callbacks.put(userID, callback);

                    // Callbacks run on the GUI task executor, so pending-map updates and observer
                    // notifications happen there.
                    Futures.addCallback(bitmapFuture, callback, WiperApplication.getInstance().getGuiTaskExecutor());
                }
            }

            // Absent covers a load just started, one already in flight, and a failure on the
            // synchronous path.
            result = Optional.absent();
        }
        else
        {
            result = Optional.of( boundDrawable );
        }

        return result;
    }

    private class GetBitmapCallback implements FutureCallback<Bitmap>
    {
        private final FlakeId ID;

        public GetBitmapCallback(FlakeId userID)
        {
            this.ID = userID;
        }

        @Override
        public void onSuccess(Bitmap result)
        {
            onBitmapReceived(ID, result);
        }

        @Override
        public void onFailure(Throwable t)
        {
            onDownloadFailure(ID, t);
        }
    }

    /**
     * Caches before removing the entry, because removal notifies observers and they will look the
     * bitmap up again.
     */
    private void onBitmapReceived(FlakeId userID, Bitmap bitmap)
    {
        putToCache(userID, bitmap);
        removeCallback(userID);
     }

    /**
     * A failure also notifies observers so they stop waiting; with the entry gone, the next lookup
     * starts a new load.
     */
    private void onDownloadFailure(FlakeId userID, Throwable t)
    {
        log.error("Failed to extract drawable from future due to exception", t);
        removeCallback(userID);
    }

    private void removeCallback(FlakeId userID)
    {
        callbacks.remove(userID);
        observableSupport.notifyObservers();
        log.debug("CachedAvatarProvider: callback was removed {}", userID);
    }

    private Drawable getFromCache(FlakeId userID)
    {
        return bitmapCache.get(getAvatarCacheURL(userID));
    }

    private void putToCache(FlakeId userID, Bitmap bitmap)
    {
        bitmapCache.put(getAvatarCacheURL(userID), bitmap);
    }

    /**
     * Example: a type whose string form is T, a size whose string form is S and an ID whose string
     * form is 7 give "avatar/T/S/7".
     */
    private String getAvatarCacheURL(FlakeId unitID)
    {
        return "avatar/" + avatarProvider.getAvatarType().toString()
                + "/" + avatarProvider.getAvatarSize().toString() + "/" + unitID.toString();
    }


    // Notification support
    @Override
    public void addObserver(Observer<? super CachedAvatarProvider> observer)
    {
        observableSupport.addObserver(observer);
    }

    @Override
    public void notifyObservers()
    {
        observableSupport.notifyObservers();
    }

    @Override
    public int observersCount()
    {
        return observableSupport.observersCount();
    }

    @Override
    public void removeObserver(Observer<? super CachedAvatarProvider> observer)
    {
        observableSupport.removeObserver(observer);
    }

    @Override
    public void removeObservers()
    {
        observableSupport.removeObservers();
    }
}
