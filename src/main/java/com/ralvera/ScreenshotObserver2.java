/*
 * Watches one directory for new screenshot files and calls onScreenshot once a file created there
 * has been fully written and decodes as an image. A CREATE event records the file; its later
 * CLOSE_WRITE triggers the image check, and then the file is forgotten. Watching starts in the
 * constructor.
 */
package com.ralvera;

import android.graphics.BitmapFactory;
import android.os.FileObserver;

import java.io.File;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ScreenshotObserver2 extends FileObserver {
    private static final Logger LOG = LoggerFactory.getLogger(ScreenshotObserver2.class);

    private final File directory;
    /**
     * Files seen created but not yet closed; a copy-on-write set because FileObserver delivers
     * events on its own thread.
     */
    private final Set<File> screenshots = new CopyOnWriteArraySet<>();

    protected abstract void onScreenshot(File screenshot);

    @Override
    public void onEvent(final int event, final String path) {
        File file = new File(directory, path);
        if (event == FileObserver.CLOSE_WRITE && screenshots.contains(file)) {
            LOG.debug("New screenshot: {} is written", file.getAbsolutePath());
            if (file.isFile()) {
                // Decode only the bounds to find out whether the file is an image
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                LOG.debug("Is screenshot image? outWidth {}, outHeight {}, size: {} bytes",
                        options.outWidth, options.outHeight, file.length());
                // A bounds-only decode leaves outWidth and outHeight at -1 when the file is not a
                // readable image.
                boolean isImage = (options.outWidth != -1) && (options.outHeight != -1);
                if (isImage) {
                    onScreenshot(file);
                }
            }
            // Removed whether or not it proved an image, so each CREATE leads to at most one
            // check.
            screenshots.remove(file);
        } else if (event == FileObserver.CREATE) {
            LOG.debug("Detected new file added to screenshot dir: {}, awaiting for write-close", path);
            screenshots.add(file);
        }
    }

    public ScreenshotObserver2(final File directory) {
        super(directory.getAbsolutePath(), FileObserver.CREATE | FileObserver.CLOSE_WRITE);
        this.directory = directory;
        startWatching();
    }
}
