/*
 * Plays one asset file through a MediaPlayer that is loaded and prepared once, in the constructor.
 * Loading sets the data source from the asset descriptor, prepares the player, rewinds it to the
 * start and only then marks it loaded; any failure is logged and leaves it unloaded. Each play
 * applies the current repeat flag, so setRepeated takes effect on the next play. Stopping a
 * playing sound prepares it again, so it can be started from position zero.
 */
package com.ralvera.android.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LongSound implements Sound {
    private static final Logger log = LoggerFactory.getLogger(LongSound.class);

    private final MediaPlayer mediaPlayer = new MediaPlayer();

    private final Context context;

    private boolean loaded;
    private boolean repeated;

    public LongSound(Context context, int streamType, String assetFileName) {
        this.context = context;
        mediaPlayer.setAudioStreamType(streamType);
        loadSound(assetFileName);
    }

    @Override
    public void play() {
        try {
            mediaPlayer.setLooping(repeated);
            mediaPlayer.start();
        } catch (IllegalStateException ise) {
            log.error("Trying to play sound from incorrect state: ", ise);
        }
    }

    private void loadSound(String assetFileName) {
        loaded = false;
        try {
            AssetFileDescriptor assetFD = context.getAssets().openFd(assetFileName);
            // The descriptor's offset and length select just this asset's bytes within the file it
            // points into.
            mediaPlayer.setDataSource(assetFD.getFileDescriptor(), assetFD.getStartOffset(), assetFD.getLength());
            prepareAndRewind();
            assetFD.close();
            loaded = true;
        } catch (Exception e) {
            log.error("Failed to load sound: ", e);
        }
    }

    @Override
    public void stop() {
        // Only a playing player is stopped and re-prepared; otherwise nothing is done.
        if(mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.stop();
                // A stopped MediaPlayer cannot start again until it is prepared, so this keeps
                // play usable after stop.
                prepareAndRewind();
            } catch (Exception e) {
                log.error("Failed to prepare sound after stop: ", e);
            }
        }
    }

    private void prepareAndRewind() throws IOException {
        mediaPlayer.prepare();
        mediaPlayer.seekTo(0);
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public boolean isRepeated() {
        return repeated;
    }

    @Override
    public void setRepeated(boolean repeated) {
        this.repeated = repeated;
    }

}
