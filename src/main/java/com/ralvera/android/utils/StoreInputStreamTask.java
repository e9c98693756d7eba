/*
 * Copies an input stream into a file with the given name under a "thumbs" folder in the app's
 * external cache directory, and returns that file. The finally block closes both streams whether
 * or not the copy succeeds, so the task takes ownership of the stream it was given and can copy it
 * only once.
 */
package com.ralvera.android.utils;

import com.ralvera.android.app.WiperApplication;
import com.ralvera.utils.concurrent.SimpleProgressReportingTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class StoreInputStreamTask extends SimpleProgressReportingTask<File> {
    private static final String THUMB_DIR = "thumbs";
    private final InputStream inputStream;
    private final String fileName;


    @Override
    public File call() throws IOException {
        OutputStream outputStream = null;

        File file;

        try {
            file = getCacheFile(fileName);
            outputStream = new FileOutputStream(file);

            // IOUtils.copy reads until the end of the stream; any IOException still passes through
            // the finally block and propagates out of call.
            IOUtils.copy(inputStream, outputStream);
        } finally {
            IOUtils.closeQuietly(outputStream);
            IOUtils.closeQuietly(inputStream);
        }

        return file;
    }

    @Override
    public void abort() {
    }



    private static File getCacheFile(String fileName) {
        // The name is used as given, and FileOutputStream overwrites any existing file with that
        // name.
        return new File(getThumbsDir().getAbsolutePath() + File.separator + fileName);
    }

    private static File getThumbsDir() {
        File dir = new File(WiperApplication.getInstance().getExternalCacheDir() + File.separator + THUMB_DIR);

        // The result of mkdirs is not checked; if the folder still does not exist, opening the
        // output stream in call throws.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }


    public StoreInputStreamTask(InputStream inputStream, String fileName) {
        this.inputStream = inputStream;
        this.fileName = fileName;
    }
}
