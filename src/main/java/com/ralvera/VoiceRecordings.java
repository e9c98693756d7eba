/*
 * Static helpers that start a voice recording into a timestamped .m4a file under a __voice__
 * folder of the session's temp directory. startRecording builds the VoiceRecorder on AsyncTask's
 * thread pool and hands it back through a future. That future fails with the creation error if
 * building fails.
 */
package com.ralvera;

import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ListenableFuture;
import android.os.AsyncTask;

import com.ralvera.android.app.WiperApplication;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VoiceRecordings {

    private static final Logger logger = LoggerFactory.getLogger(VoiceRecordings.class);

    /**
     * Not meant to be instantiated; the constructor always throws.
     */
    private VoiceRecordings() {
        throw Exceptions.unsupported("STUB!");
    }

    public static ListenableFuture<VoiceRecorder> startRecording() {
        final SettableFuture<VoiceRecorder> result = SettableFuture.create();

        AsyncTask.execute(new Runnable() {

            @Override
            public final void run() {
                // A future cancelled before the task runs skips creating a recorder.
                if (!result.isCancelled()) {
                    try {
                        final VoiceRecorder recorder = VoiceRecordings.createRecording();
                        // The listener runs when the future completes. If the caller cancelled
                        // while the recorder was being built, the new recorder is cancelled and
                        // the set below has no effect. Once set has succeeded, a later cancel no
                        // longer reaches the recorder.
                        result.addListener(new Runnable() {
                            @Override
                            public final void run() {
                                if (result.isCancelled()) {
                                    recorder.cancel();
                                }
                            }
                        }, AsyncTask.SERIAL_EXECUTOR);
                        result.set(recorder);
                    } catch (Exception e) {
                        logger.error("Failed to start voice record due to {}", GeneralUtils.describeThrowable(e));
                        // Failures, such as an IOException from preparing the recorder, fail the
                        // future instead of being thrown.
                        result.setException(e);
                    }
                }
            }
        });

        return result;
    }

    public static VoiceRecorder createRecording() throws IOException {
        // Directory for temporary voice recordings
        File tempFolder = new File(WiperApplication.getInstance().getCurrentSession().api.getClientStore().getDirectories().getTempDir().getAbsolutePath() + File.separator + "__voice__");
        // The folder is ensured before the file is named, so it exists when the recorder opens its
        // output. The name is the current time in ms plus .m4a, for example 123456789.m4a.
        GeneralUtils.ensureDirectory(tempFolder);

        // Build the temporary output file
        File target = new File(tempFolder, System.currentTimeMillis() + ".m4a");

        return new VoiceRecorder(target);
    }

}
