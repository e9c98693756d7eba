package com.ralvera.android.utils.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.ralvera.android.utils.Android;
import com.ralvera.android.utils.Sound;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A longer sound (ringtone, dialing tone) played through its own MediaPlayer on the given stream,
 * from a raw resource or an asset. The player is kept prepared at position zero, so play() starts
 * it at once; load failures are logged and leave the sound unloaded.
 */
public class Music implements Sound {
    private static final Logger log = LoggerFactory.getLogger(Music.class);

    protected final MediaPlayer mediaPlayer = new MediaPlayer();

    private boolean loaded;
    private boolean repeated;

    public Music(Context context, int streamType, int soundResource) {
        mediaPlayer.setAudioStreamType(streamType);
        try {
            mediaPlayer.setDataSource(context, Android.resourceUri(context, soundResource));
            prepare();
            loaded = true;
        } catch (Exception e) {
            log.error("Failed to load sound: ", e);
        }
    }

    public Music(Context context, int streamType, String soundAsset) {
        mediaPlayer.setAudioStreamType(streamType);
        try {
            AssetFileDescriptor assetFD = context.getAssets().openFd(soundAsset);
            mediaPlayer.setDataSource(assetFD.getFileDescriptor(), assetFD.getStartOffset(), assetFD.getLength());
            prepare();
            assetFD.close();
            loaded = true;
        } catch (Exception e) {
            log.error("Failed to load sound: ", e);
        }
    }

    private void prepare() throws IOException {
        mediaPlayer.prepare();
        mediaPlayer.seekTo(0);
    }

    @Override
    public void play() {
        try {
            // Looping is applied on each play, so setRepeated takes effect from the next play.
            mediaPlayer.setLooping(repeated);
            mediaPlayer.start();
        } catch (IllegalStateException e) {
            log.error("Trying to play sound from incorrect state: ", e);
        }
    }

    @Override
    public void stop() {
        if (mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.stop();
                // A stopped MediaPlayer must be prepared again before the next start.
                prepare();
            } catch (Exception e) {
                log.error("Failed to prepare sound after stop: ", e);
            }
        }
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
