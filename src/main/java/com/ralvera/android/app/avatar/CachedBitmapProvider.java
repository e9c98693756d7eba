/*
 * Renders bitmaps from URIs for callers that poll: each call returns a finished bitmap at once or
 * returns absent, and at most one render per URI is watched at a time. Renders are requested from
 * the cached bitmap renderer. A URI whose render failed is stamped with the time of failure, and
 * further calls return absent for it until thirty seconds have passed. When a watched render ends,
 * its URI is released and observers are notified through a delayed observable on the given
 * executor, so they can call render again and pick up the result.
 */
package com.ralvera.android.app.avatar;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.utils.observers.DelayedObservable;
import com.ralvera.utils.observers.Observable;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedBitmapProvider implements Observable<CachedBitmapProvider>
{
    private static final Logger log = LoggerFactory.getLogger(CachedBitmapProvider.class);

    /**
     * 30,000 ms; a failure stamp younger than this blocks new attempts for that URI.
     */
    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(30);

    /**
     * One entry per URI whose render is still running; each entry is cleared by its callback.
     */
    private final Map<Uri, ListenableFuture<Bitmap>> watchedTasks = Maps.newConcurrentMap();
    /**
     * Reads and writes of this map synchronize on the map itself.
     */
    private final Map<Uri, Long> lastFailedTryStamp = Maps.newHashMap();
    private final CachedBitmapRenderer renderer;
    private final ObservableSupport<CachedBitmapProvider> observableSupport;


    public CachedBitmapProvider(CachedBitmapRenderer renderer, Executor executor)
    {
        this.renderer = renderer;
        observableSupport = DelayedObservable.of(this, executor);
    }

    public CachedBitmapProvider(WiperApplication application)
    {
        this(application.getCachedBitmapRenderer(), application.getGuiTaskExecutor());
    }


    public Optional<Bitmap> render(File file)
    {
        return render( Uri.fromFile(file) );
    }

    public Optional<Bitmap> render(Uri uri)
    {
        Optional<Bitmap> result;

        // Absent while a render is pending and during the retry delay after a failure; observers
        // learn when to ask again.
        if (watchedTasks.containsKey(uri) || isFailedUri(uri))
        {
            result = Optional.absent();
        }
        else
        {
            ListenableFuture<Bitmap> future = renderer.render(uri);

            if (future.isDone())
            {
                try
                {
                    // A null result from a finished future gives absent.
                    result = Optional.fromNullable( future.get() );
                }
                catch (Exception e)
                {
                    // Any exception from get marks the URI failed and starts the retry delay.
                    markFailed(uri);
                    result = Optional.absent();
                }
            }
            else
            {
                addCallback(uri, future);
                result = Optional.absent();
            }
        }

        return result;
    }

    private boolean isFailedUri(Uri uri)
    {
        synchronized (this.lastFailedTryStamp)
        {
            Long lastFailedTry = this.lastFailedTryStamp.get(uri);
            if (lastFailedTry == null)
                return false;

            // Example: a failure stamped at 1,000 ms still blocks at 31,000 ms, since 1,000 is not
            // below 31,000 − 30,000. At 31,001 ms the stamp is removed and the next call tries
            // again.
            if (lastFailedTry < System.currentTimeMillis() - RETRY_DELAY)
            {
                this.lastFailedTryStamp.remove(uri);
                return false;
            }
            else
            {
                return true;
            }
        }
    }

    private void addCallback(final Uri uri, ListenableFuture<Bitmap> future)
    {
        // The task is recorded before the callback is attached, so a callback that runs
        // immediately still finds and removes it.
        watchedTasks.put(uri, future);

        Futures.addCallback(future, new FutureCallback<Bitmap>()
        {
            @Override
            public void onSuccess(Bitmap result) {
                // A null bitmap counts as a failure and starts the retry delay, but observers are
                // still notified.
                if (result == null)
                    markFailed(uri);

                removeCallback(uri);
            }

            @Override
            public void onFailure(Throwable t) {
                markFailed(uri);
                removeCallback(uri);
            }
        });
    }

    private void markFailed(Uri uri)
    {
        log.warn("Marking {} as failed to render...", uri);

        synchronized (this.lastFailedTryStamp) {
            this.lastFailedTryStamp.put(uri, System.currentTimeMillis());
        }
    }

    /**
     * Removal comes before notification so that an observer calling render again is not turned
     * away as still pending.
     */
    private void removeCallback(Uri uri)
    {
        watchedTasks.remove(uri);
        notifyObservers();
    }


    @Override
    public void addObserver(Observer<? super CachedBitmapProvider> observer)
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
    public void removeObserver(Observer<? super CachedBitmapProvider> observer)
    {
        observableSupport.removeObserver(observer);
    }

    @Override
    public void removeObservers() {
        observableSupport.removeObservers();
    }
}
