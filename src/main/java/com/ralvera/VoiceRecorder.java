/*
 * Records one stereo AAC clip into a given file and reports the outcome through resultFuture. The
 * constructor prepares a MediaRecorder, hooks error and info listeners, and starts a ticker on the
 * main thread. The ticker notifies observers every 500 ms until the future completes. The
 * recording ends on stop, cancel, a recorder error or any recorder info event. The recorder is
 * then stopped and released, and the future gets the file and its length, an exception, or a
 * cancellation.
 */
package com.ralvera;

import com.google.common.util.concurrent.SettableFuture;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoiceRecorder extends ObservableValue<VoiceRecorder> {

    private static final Logger logger = LoggerFactory.getLogger(VoiceRecorder.class);
    private static final MainThreadExecutor TIMER_EXECUTOR = MainThreadExecutor.getInstance();

    /**
     * Set once by stop, under stop's lock.
     */
    private boolean stopped;
    private final TickTask tickTask = new TickTask();
    private final File outputFile;

    /**
     * Taken when the object is built, before the recorder is prepared, and used by stop to measure
     * the clip. It is public and mutable, so a caller may reset it.
     */
    public long startTime = System.currentTimeMillis();
    public final MediaRecorder recorder;
    /**
     * Completes once: with the result, with the recorder error, or by cancellation. SettableFuture
     * ignores any later attempt to complete it.
     */
    public final SettableFuture<VoiceRecordResult> resultFuture;

    public VoiceRecorder(File target) throws IOException {
        outputFile = Checks.notNull(target);
        resultFuture = SettableFuture.create();

        // Prepare the recorder
        final MediaRecorder mediaRecorder = new MediaRecorder();
        try {
        // Default audio source, MPEG-4 container, AAC, 2 channels, 48000 bit/s and 44100 Hz.
        // MediaRecorder requires this call order: source before format, format before encoder, and
        // prepare last.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioChannels(2);
        mediaRecorder.setAudioEncodingBitRate(48000);
        mediaRecorder.setAudioSamplingRate(44100);
        mediaRecorder.setOutputFile(target.getAbsolutePath());
        mediaRecorder.prepare();
        } catch (IOException | RuntimeException e) {
            // A recorder that fails to configure or prepare is released before the exception
            // leaves the constructor.
            mediaRecorder.release();
            throw e;
        }

        // Error handling for recording.
        mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public final void onError(MediaRecorder recorder, int what, int extra) {
                // On an error, the recorder is released and the future fails with an
                // IllegalStateException carrying both codes, for example "Recorder error (what: 1,
                // extra: 0)".
                releaseRecorder(mediaRecorder);
                final String message = "Recorder error (what: " + what + ", extra: " + extra + ")";
                logger.error(message);
                resultFuture.setException(new IllegalStateException(message));
            }
        });

        // Stop the recording on any info event from the recorder
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public final void onInfo(MediaRecorder mr, int what, int extra) {
                // Any info event, whatever its what code, ends the recording as a normal stop.
                stop();
            }
        });

        recorder = mediaRecorder;
        // The first tick is posted 500 ms out. Adding tickTask as a future listener gives
        // observers one last update once the result is set, failed or cancelled.
        scheduleTick();
        resultFuture.addListener(tickTask, TIMER_EXECUTOR);
    }

    private static void releaseRecorder(MediaRecorder recorder) {
        // MediaRecorder.stop throws IllegalStateException when the recorder is not recording, and
        // that is ignored. Any other failure is logged. release runs in either case.
        try {
            recorder.stop();
        } catch (IllegalStateException e) {
            // Do nothing
        } catch (Exception e) {
            logger.error("Failed to stop record: {}", GeneralUtils.describeThrowable(e));
        }
        recorder.release();
    }

    private void scheduleTick() {
        // Runs tickTask on the main thread after 500 ms; each run posts the next one while the
        // future is pending.
        TIMER_EXECUTOR.postDelayed(tickTask, 500L, TimeUnit.MILLISECONDS);
    }

    public final void cancel() {
        // The future is cancelled first, so stop finds it done and only releases the recorder,
        // never setting a result.
        resultFuture.cancel(true);
        stop();
    }

    public final synchronized void stop() {
        // The flag makes stop idempotent, so later calls from info events or cancel do nothing.
        // The lock keeps it from running between the start check and recorder.start().
        if (!stopped) {
            stopped = true;

            MediaRecorder recorder = this.recorder;
            File outputFile = this.outputFile;
            long startTime = this.startTime;
            SettableFuture<VoiceRecordResult> resultFuture = this.resultFuture;
            // Elapsed milliseconds since startTime, taken before the recorder is released.
            long period = System.currentTimeMillis() - startTime;

            // The recorder is released even when the future is already done.
            releaseRecorder(recorder);

            // A future already completed by cancel or by a recorder error is left as it is.
            // Otherwise, a stop 1500 ms after startTime sets a result with period 1500, while a
            // stop at 1000 ms or earlier cancels the future.
            if (!resultFuture.isDone()) {
                // Recordings of one second or less are dropped
                if (period > 1000L) {
                    resultFuture.set(new VoiceRecordResult(outputFile, period));
                } else {
                    resultFuture.cancel(true);
                }
            }
        }
    }

    /**
     * Compares every field. Each instance has its own new TickTask, and TickTask does not override
     * equals, so in practice only an instance equals itself.
     */
    @Override
    public boolean equals(Object o) {
        boolean result;

        if (o != this) {
            if (!(o instanceof VoiceRecorder)) {
                result = false;
            } else {
                VoiceRecorder other = (VoiceRecorder) o;
                if (!(this instanceof VoiceRecorder)) {
                    result = false;
                } else if (!(tickTask == null ? other.tickTask == null : tickTask.equals(other.tickTask))) {
                    result = false;
                } else if (!(outputFile == null ? other.outputFile == null : outputFile.equals(other.outputFile))) {
                    result = false;
                } else if (!(resultFuture == null ? other.resultFuture == null : resultFuture.equals(other.resultFuture))) {
                    result = false;
                } else if (!(recorder == null ? other.recorder == null : recorder.equals(other.recorder))) {
                    result = false;
                } else if (startTime != other.startTime) {
                    result = false;
                } else if (stopped != other.stopped) {
                    result = false;
                } else {
                    result = true;
                }
            }
        } else {
            result = true;
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, combined with prime 59, with 43 standing for null.
        // startTime is folded by xoring its high and low 32 bits, so 0x100000002 gives 3. stopped
        // changes in stop, so the hash changes once stop has run.
        final int prime = 59;
        int result = 1;
        result = prime * result + (this.tickTask == null ? 43 : this.tickTask.hashCode());
        result = prime * result + (this.outputFile == null ? 43 : this.outputFile.hashCode());
        result = prime * result + (this.resultFuture == null ? 43 : this.resultFuture.hashCode());
        result = prime * result + (this.recorder == null ? 43 : this.recorder.hashCode());
        result = prime * result + (int) (this.startTime >>> 32 ^ this.startTime);
        result = prime * result + (this.stopped ? 79 : 97);
        return result;
    }

    final class TickTask implements Runnable {

        @Override
        public final void run() {
            // Observers hear from this recorder on every tick. Rescheduling stops once the future
            // is done, so the final run comes from the future listener or from the last pending
            // post.
            notifyObservers();
            if (!resultFuture.isDone()) {
                scheduleTick();
            }
        }

    }

}
