/*
 * Base for media caches that store one file per item under an external-storage cache folder and
 * tell registered callbacks about downloads and favorite changes. The constructor resolves the
 * root folder once into cacheDir, and every path helper builds on it as cacheDir/source/ID plus
 * the subclass extension. When external storage is not mounted, cacheDir stays null and the
 * lookups return null or skip file work. Subclasses supply the download and cancel logic and call
 * the notify methods. Favorite-change notifications are posted to the GUI executor, while download
 * notifications run on the calling thread.
 */
package com.ralvera.android.app.wipermedia.cache;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.google.common.collect.Sets;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.client.media.MediaItem;

import java.io.File;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCacheProvider
{
    private final static Logger log = LoggerFactory.getLogger(AbstractCacheProvider.class);
    /**
     * Callbacks are kept in a HashSet, so adding the same callback twice registers it once, and
     * notification order is unspecified.
     */
    protected final Set<Callback>       callbackList    = Sets.newHashSet();
    protected final Context             context;
    /**
     * Root folder for this provider, or null when external storage was not mounted at construction
     * time; it is never recomputed.
     */
    protected final String              cacheDir;


    public interface Callback
    {
        void downloadCompleted(final MediaItem model);
        void downloadCancelled(final MediaItem model);
        void itemFavoriteChanged(final MediaItem model, boolean favorite);
    }


    protected abstract String   getExtension();
    protected abstract String   getFolderName();
    public abstract boolean     cacheMedia( final MediaItem model );
    public abstract boolean     cancelCachingMedia( final MediaItem model );


    protected AbstractCacheProvider( final Context context )
    {
        this.context = context;
        // createCacheDir calls the abstract getFolderName from the constructor, before subclass
        // fields are initialized, so getFolderName must not depend on subclass instance state.
        cacheDir=createCacheDir();
    }

    public void addCallback(final Callback callback)
    {
        callbackList.add(callback);
    }

    public void removeCallback(final Callback callback)
    {
        callbackList.remove(callback);
    }


    /**
     * Runs every callback on whichever thread calls it, unlike the favorite notifications below.
     */
    protected void notifyDownloadCompleted( final MediaItem model )
    {
        for ( Callback callback : callbackList )
            callback.downloadCompleted(model);
    }

    protected void notifyDownloadCancelled( final MediaItem model )
    {
        for ( Callback callback : callbackList )
            callback.downloadCancelled(model);
    }

    protected void notifyItemAdded( final MediaItem model )
    {
        // Posted to the GUI executor, so itemFavoriteChanged reaches callbacks on that thread and
        // may run after this method has returned.
        WiperApplication.getInstance().getGuiTaskExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                for ( Callback callback : callbackList )
                    callback.itemFavoriteChanged(model, true);
            }
        });
    }

    protected void notifyItemRemoved( final MediaItem model )
    {
        WiperApplication.getInstance().getGuiTaskExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                for ( Callback callback : callbackList )
                    callback.itemFavoriteChanged(model, false);
            }
        });
    }

    private String createCacheDir()
    {
        String result = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED))
        {
            // We can read and write the media
            result = context.getExternalCacheDir() + File.separator + getFolderName();
            ensureDirectoryExistence(result);
        }
        return result;
    }

    /**
     * mkdir creates only the last path component, so the parent directory must already exist;
     * callers build nested folders one level at a time.
     */
    protected void ensureDirectoryExistence( final String path )
    {
        final File fileCacheDir = new File(path);
        if (!fileCacheDir.exists())
            fileCacheDir.mkdir();
    }


    protected String getStorageDirectory(final String sourceTypeString )
    {
        String result = null;
        // With no root folder the result stays null, which callers treat as no storage available.
        if (StringUtils.isNotEmpty(cacheDir))
        {
            result = cacheDir + File.separator + sourceTypeString;
            ensureDirectoryExistence(result);
        }
        return result;
    }

    public void clearCacheMedia(final MediaItem model)
    {
        // Cancels any pending download before deleting, then reports the item as removed from
        // favorites whether or not a file was found or storage was available.
        cancelCachingMedia(model);
        String dir = getStorageDirectory(model.getSource().toString());
        if ( StringUtils.isNotEmpty(dir))
        {
            File f = new File(dir, model.getID() + getExtension());
            f.delete();
        }
        notifyItemRemoved(model);
    }

    /**
     * Example: with cacheDir C, source S, Id 7 and extension E, this returns C/S/7E if that file
     * exists, otherwise null; unlike getStorageDirectory it creates no folders.
     */
    public String getCachedMedia(final String sourceTypeString, final String Id )
    {
        if (StringUtils.isNotEmpty(cacheDir))
        {
            String fullFilename = makeFullFilename(cacheDir, sourceTypeString, Id);
            if ( checkFileExistence(fullFilename))
                return fullFilename;
        }
        return null;
    }

    protected String makeFullFilename(final String dir, final String sourceTypeString, final String filename )
    {
        return dir + File.separator + sourceTypeString + File.separator + filename + getExtension();
    }

    protected boolean checkFileExistence( final String filePath )
    {
        File file = new File( filePath );
        return file.exists();
    }

    protected boolean isWiFiConnection()
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network means no WiFi
        return (info != null && info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Returns null when no network is active, so callers must check the result before use.
     */
    public static NetworkInfo getNetworkInfo(final Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
