/*
 * Plays a short clip through a single-stream SoundPool, loaded from either a raw resource or an
 * asset file in the constructor. Playback happens only when a sound id was obtained and
 * Android.isSoundEnabled allows it, at a volume scaled from the stream's current level. The stream
 * id returned by play is kept so stop can end that playback, and the repeat flag is turned into a
 * SoundPool loop count at each play.
 */
package com.ralvera.android.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShortSound implements Sound {
    private static final Logger log = LoggerFactory.getLogger(ShortSound.class);

    private static final int NO_SOUND = -1;

    private final SoundPool soundPool;
    protected final Context context;
    protected final AudioManager audioManager;
    protected final int streamType;

    private int soundID = NO_SOUND;
    private int playID;

    private boolean repeated;

    public ShortSound(Context context, int streamType, int rawResourceId) {
        this.context = context;
        this.streamType = streamType;
        // At most one stream of this pool plays at a time.
        soundPool = new SoundPool(1, streamType, 100);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        soundID = loadSound(context, rawResourceId);
    }

    public ShortSound(Context context, int streamType, String assetFileName) {
        this.context = context;
        this.streamType = streamType;
        soundPool = new SoundPool(1, streamType, 100);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        soundID = loadSound(assetFileName);
    }

    @Override
    public void play() {
        if (isLoaded() && isEnabled()) {
            // The cast keeps this a float division: a stream at 7 of 15 gives about 0.47 for both
            // channels.
            float volume = ((float) audioManager.getStreamVolume(streamType)) / audioManager.getStreamMaxVolume(streamType);

            // Priority 1 and rate 1.0 play at normal speed; SoundPool returns 0 when playback
            // fails.
            playID = soundPool.play(soundID, volume, volume, 1, repeatValue(), 1.0f);
        }
    }

    @Override
    public void stop() {
        // playID stays 0 before the first play or after a failed one, so there is nothing to stop.
        if (playID != 0) {
            soundPool.stop(playID);
        }
    }

    private int loadSound(Context context, int resourceId) {
        return soundPool.load(context, resourceId, 1);
    }

    private int loadSound(String assetFileName) {
        // Starting at -1, equal to NO_SOUND, means a failed asset load reports the sound as not
        // loaded.
        int id = -1;
        AssetFileDescriptor assetFD = null;
        try {
            assetFD = context.getAssets().openFd(assetFileName);
            id = soundPool.load(assetFD, 1);
        } catch (IOException e) {
            log.error("Failed to load sounds: ", e);
        } finally {
            // The descriptor is closed whether or not loading succeeded; a close failure is only
            // logged.
            try {
                if(assetFD != null) {
                    assetFD.close();
                }
            } catch (IOException e) {
                log.error("Failed to close FD: ", e);
            }
        }

        return id;
    }

    private boolean isEnabled() {
        return Android.isSoundEnabled(audioManager);
    }

    @Override
    public boolean isLoaded() {
        return soundID != NO_SOUND;
    }

    private int repeatValue(){
        // SoundPool loops -1 forever and 0 plays the clip once.
        return repeated ? -1 : 0;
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
