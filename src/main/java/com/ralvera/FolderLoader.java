package com.ralvera;

import android.content.Context;
import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FolderLoader extends AsyncTaskLoader {

    public FolderLoader(Context context, String path) {
        super(context);
        this.path = path;
    }

    private void deliverFiles(List<File> files) {
        if (f()) {
            stopObserving();
        } else {
            List<File> oldFiles = this.files;
            this.files = files;
            if (e()) {
                super.b(files);
            }

            // Watching stops only when a different list replaces an existing one. Redelivering the
            // same list keeps the observer.
            if (oldFiles != null && oldFiles != files) {
                stopObserving();
            }
        }
    }

    private void stopObserving() {
        if (observer != null) {
            observer.stopWatching();
            observer = null;
        }
    }

    public final void a(Object obj) {
        super.a((List)obj);
        stopObserving();
    }

    public final void b(Object obj) {
        deliverFiles((List)obj);
    }

    /**
     * Folders come first, then media files. Each group is sorted on its own with
     * MediaUtils.COMPARATOR. listFiles returns null for a missing or unreadable directory, which
     * gives an empty list rather than an error.
     */
    public final Object d() {
        List files = new ArrayList();
        File dir = new File(path);

        File[] dirs = dir.listFiles(MediaUtils.DIR_FILTER);
        if (dirs != null) {
            Arrays.sort(dirs, MediaUtils.COMPARATOR);

            for (File folder : dirs) {
                files.add(folder);
            }
        }

        File[] mediaFiles = dir.listFiles(MediaUtils.FILE_FILTER);
        if (mediaFiles != null) {
            Arrays.sort(mediaFiles, MediaUtils.COMPARATOR);
            File[] files2 = mediaFiles;
            int length = files2.length;
            for (int i = 0; i < length; i++) {
                File mediaFile = files2[i];
                files.add(mediaFile);
            }
        }

        return files;
    }

    protected final void g() {
        // A cached list is delivered before any reload, so listeners see the old results right
        // away.
        if (files != null) {
            deliverFiles(files);
        }
        if (observer == null) {
            // The observer is created once and reused across starts. Any event it reports calls
            // l().
            observer = new FileObserver(path, 4034) {
                @Override
                public void onEvent(int event, String changedPath) {
                    FolderLoader.this.l();
                }
            };
        }
        // startWatching runs on every start, including when the observer already exists.
        observer.startWatching();
        // With nothing cached, h() always runs here.
        if (k() || files == null) {
            h();
        }
    }

    protected final void i() {
        b();
    }

    protected final void j() {
        b();
        if (files != null) {
            stopObserving();
            // Clearing both the observer and the cache means the next start builds a new observer
            // and takes the files == null branch.
            files = null;
        }
    }

    private String path;
    private FileObserver observer;
    private List<File> files;

}
