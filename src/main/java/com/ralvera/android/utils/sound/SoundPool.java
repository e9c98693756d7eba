package com.ralvera.android.utils.sound;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.ralvera.android.utils.Android;
import com.ralvera.android.utils.ShortSound;
import com.ralvera.android.utils.Sound;

/**
 * The application's short sounds (message, wipe, call end): each is loaded from a raw resource on
 * first use and plays, with its optional vibration, only as far as the playback policy allows.
 */
public class SoundPool {

    private final Context context;
    private final SoundPlaybackPolicy policy;

    public SoundPool(Context context, SoundPlaybackPolicy policy) {
        this.context = context;
        this.policy = policy;
    }

    /**
     * Android's own rule: sound only in normal ringer mode, vibration unless the phone is silent.
     */
    public static SoundPlaybackPolicy defaultPlaybackPolicy(Context context) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return new SoundPlaybackPolicy() {
            @Override
            public boolean isPlaybackAllowed(int streamType) {
                return Android.isSoundEnabled(audioManager);
            }

            @Override
            public boolean isVibrationAllowed() {
                return Android.isVibrationEnabled(audioManager);
            }
        };
    }

    public Supplier<Sound> getSound(int streamType, int rawResourceId) {
        return getSound(streamType, rawResourceId, null);
    }

    /**
     * The sound is loaded by the first get(), off the caller's start-up path; later gets return
     * the same sound.
     */
    public Supplier<Sound> getSound(final int streamType, final int rawResourceId, final long[] vibrationPattern) {
        return Suppliers.memoize(new Supplier<Sound>() {
            @Override
            public Sound get() {
                return new PooledSound(new ShortSound(context, streamType, rawResourceId), streamType, vibrationPattern);
            }
        });
    }

    private class PooledSound implements Sound {
        private final ShortSound sound;
        private final int streamType;
        private final long[] vibrationPattern;

        private PooledSound(ShortSound sound, int streamType, long[] vibrationPattern) {
            this.sound = sound;
            this.streamType = streamType;
            this.vibrationPattern = vibrationPattern == null ? null : vibrationPattern.clone();
        }

        @Override
        public void play() {
            if (policy.isPlaybackAllowed(streamType)) {
                sound.play();
            }
            if (vibrationPattern != null && policy.isVibrationAllowed()) {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(vibrationPattern, sound.isRepeated() ? 0 : -1);
            }
        }

        @Override
        public void stop() {
            sound.stop();
        }

        @Override
        public boolean isLoaded() {
            return sound.isLoaded();
        }

        @Override
        public boolean isRepeated() {
            return sound.isRepeated();
        }

        @Override
        public void setRepeated(boolean repeated) {
            sound.setRepeated(repeated);
        }
    }
}
