/*
 * A FileObserver on the path marks the content changed on every event. While the loader is started
 * this triggers a new load; while it is stopped the change is remembered for the next start. The
 * last list is cached so that a restart delivers it at once. A result that arrives after a reset
 * is dropped, and onReset cancels any load, stops watching and clears the cache, so the next start
 * loads from scratch.
 */
package com.ralvera;

import android.content.Context;
import android.os.FileObserver;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads the folders and then the media files of one directory and reloads when the directory changes.
 */
public final class FolderLoader extends AsyncTaskLoader<List<File>> {

    public FolderLoader(Context context, String path) {
        super(context);
        this.path = path;
    }

    @Override
    public final void deliverResult(List<File> files) {
        // After a reset the result is neither cached nor delivered, and watching stops. While
        // stopped, the result is cached without delivery, and onStartLoading hands it over later.
        if (isReset()) {
            stopObserving();
        } else {
            this.files = files;
            if (isStarted()) {
                super.deliverResult(files);
            }
        }
    }

    private void stopObserving() {
        if (observer != null) {
            observer.stopWatching();
            observer = null;
        }
    }

    @Override
    public final List<File> loadInBackground() {
        List<File> files = new ArrayList<File>();
        File dir = new File(path);

        // listFiles returns null when the path is not a readable directory; that case adds
        // nothing, so a missing directory yields an empty list.
        File[] dirs = dir.listFiles(MediaUtils.DIR_FILTER);
        if (dirs != null) {
            Arrays.sort(dirs, MediaUtils.COMPARATOR);

            for (File folder : dirs) {
                files.add(folder);
            }
        }

        // Media files are listed after all folders, and each group is sorted separately by
        // MediaUtils.COMPARATOR. MediaUtils.DIR_FILTER and FILE_FILTER decide which entries are
        // included.
        File[] mediaFiles = dir.listFiles(MediaUtils.FILE_FILTER);
        if (mediaFiles != null) {
            Arrays.sort(mediaFiles, MediaUtils.COMPARATOR);
            int length = mediaFiles.length;
            for (int i = 0; i < length; i++) {
                File mediaFile = mediaFiles[i];
                files.add(mediaFile);
            }
        }

        return files;
    }

    @Override
    protected final void onStartLoading() {
        // The cached list is delivered first, so the view is filled before any reload finishes.
        if (files != null) {
            deliverResult(files);
        }
        if (observer == null) {
            // The observer is created once and reused across starts. Any event it reports marks
            // the content changed.
            observer = new FileObserver(path, 4034) {
                @Override
                public void onEvent(int event, String changedPath) {
                    FolderLoader.this.onContentChanged();
                }
            };
        }
        observer.startWatching();
        // With nothing cached, a load always starts here.
        if (takeContentChanged() || files == null) {
            forceLoad();
        }
    }

    @Override
    protected final void onStopLoading() {
        // Only the running load is cancelled. The observer keeps watching, so changes made while
        // stopped still count at the next start.
        cancelLoad();
    }

    @Override
    protected final void onReset() {
        cancelLoad();
        stopObserving();
        if (files != null) {
            files = null;
        }
    }

    private String path;
    private FileObserver observer;
    private List<File> files;

}
