/*
 * Probes whether the microphone can actually deliver audio by opening a 44.1 kHz, 16-bit PCM
 * recording and reading one buffer from it.
 */
package com.ralvera;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public final class AudioRecordProbe {

    public static boolean isMicrophoneAvailable() {
        final int sampleRateHz = 44100;
        final int channelConfig = AudioFormat.CHANNEL_IN_DEFAULT;
        final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        boolean result = true;
        final int minBufferSize = AudioRecord.getMinBufferSize(sampleRateHz, channelConfig, audioFormat);

        // getMinBufferSize returns a negative error code when the format is unsupported, so
        // anything not positive means no microphone.
        if (minBufferSize > 0) {
            final int audioSource = MediaRecorder.AudioSource.MIC;
            final AudioRecord audioRecord = new AudioRecord(audioSource, sampleRateHz, channelConfig, audioFormat, minBufferSize);

            try {
                final byte[] testBuffer = new byte[minBufferSize];
                audioRecord.startRecording();
                final int read = audioRecord.read(testBuffer, 0, minBufferSize);
                // A read of zero bytes or a negative error code counts as unavailable.
                result = read > 0;
            } catch (IllegalStateException e) {
                result = false;
            } finally {
                // The recorder is stopped only if it started, and is always released, so a failed
                // probe does not hold the microphone.
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                audioRecord.release();
            }
        } else {
            result = false;
        }

        return result;
    }

}
