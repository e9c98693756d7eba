/*
 * Plays one sound through a MediaPlayer that is loaded and prepared at construction, from either a
 * raw resource or an asset. stop re-prepares the player so a later start can replay the sound.
 * Load failures are only logged and leave the player unprepared; start and close catch the state
 * errors this causes.
 */
package com.ralvera;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundPlayer implements AnimationComposition {

    private static final Logger logger = LoggerFactory.getLogger(SoundPlayer.class);

    public final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Context context;
    private boolean looping;
    private boolean loaded;

    public SoundPlayer(Context context, int streamType, int resourceId) {
        this.context = context;
        mediaPlayer.setOnErrorListener(new ErrorListener());
        // The stream type must be set before prepare for it to take effect.
        mediaPlayer.setAudioStreamType(streamType);

        loaded = false;

        try {
            final Uri resourceUri = AndroidHelpers.getResourceUri(context, resourceId);
            logger.debug("Loading sound from res/raw: {}", resourceUri);
            mediaPlayer.setDataSource(context, resourceUri);
            prepare();
            loaded = true;
        } catch (IOException e) {
            logger.error("Failed to load sound: ", e);
        }
    }

    public SoundPlayer(Context context, String path) {
        this.context = context;
        mediaPlayer.setOnErrorListener(new ErrorListener());
        // Sounds loaded from assets always play on the voice-call stream.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

        loaded = false;

        try {
            logger.debug("Loading sound asset: {}", path);
            final AssetFileDescriptor afd = this.context.getAssets().openFd(path);
            try {
                // The offset and length select this asset's bytes within the packaged file the
                // descriptor points to.
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                prepare();
            } finally {
                // The player does not need the descriptor once setDataSource returns, so it is
                // closed whether prepare succeeds or fails.
                afd.close();
            }
            loaded = true;
        } catch (Exception ex) {
            logger.error("Failed to load sound: ", ex);
        }
    }

    private void prepare() throws IOException {
        logger.debug("Preparing media player...");
        mediaPlayer.prepare();
        // Before Lollipop, the prepared player is also rewound to position 0.
        if (AndroidHelpers.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
            logger.debug("Seeking to the beginning of current track");
            mediaPlayer.seekTo(0);
        }
        logger.debug("Player prepared");
    }

    @Override
    public void start() {
        try {
            logger.debug("Starting playback... isPlaying = {}, looped = {}", isPlaying(), looping);
            // Looping is applied on each start, so a setLooping call takes effect at the next
            // start rather than during the current playback.
            mediaPlayer.setLooping(looping);
            mediaPlayer.start();
        } catch (IllegalStateException ex) {
            logger.error("Trying to play sound from incorrect state: ", ex);
        }
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    @Override
    public void stop() {
        // Only a playing sound is stopped. MediaPlayer.stop leaves the player in the stopped
        // state, and prepare returns it to prepared so that start works again.
        if (mediaPlayer.isPlaying()) try {
            logger.debug("Stopping playback...");
            mediaPlayer.stop();
            logger.debug("Playback stopped");

            prepare();

        } catch (Exception ex) {
            logger.error("Failed to prepare sound after stop: ", ex);
        }
    }

    @Override
    public final boolean isPlaying() {
        logger.debug("isPlaying() = {}", mediaPlayer.isPlaying());
        return mediaPlayer.isPlaying();
    }

    @Override
    public void close() {
        try {
            // Stopping a player that never prepared throws; the error is logged and release still
            // runs.
            mediaPlayer.stop();
        } catch (IllegalStateException ex) {
            logger.error("Trying to stop sound from incorrect state: ", ex);
        }
        mediaPlayer.release();
    }

    final class ErrorListener implements MediaPlayer.OnErrorListener {

        @Override
        public final boolean onError(MediaPlayer mp, int what, int extra) {
            logger.error("Playback error - w:{}, ex:{}", what, extra);
            // Returning false makes MediaPlayer call its completion listener after the error.
            return false;
        }
    }
}
