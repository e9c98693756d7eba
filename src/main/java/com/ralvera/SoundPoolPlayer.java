/*
 * Plays short sounds from a SoundPool that holds one stream. Each SoundPoolStream handle pairs a
 * loaded sound ID with a vibration pattern and reads the owner's pool, audio manager and policy.
 * On start, sound plays at the stream's current volume only if the policy enables that stream type
 * and the sound is still loaded. Vibration depends only on the policy's vibration flag.
 */
package com.ralvera;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundPoolPlayer {

    private static final Logger logger = LoggerFactory.getLogger(SoundPoolPlayer.class);

    final Context context;
    final int streamType;
    final SoundPool soundPool;

    private final AudioManager audioManager;
    final SoundPolicy policy;

    public SoundPoolPlayer(Context context, AudioManager audioManager, SoundPolicy policy, int streamType) {
        this.streamType = streamType;
        this.context = Checks.checkNotNull(context);
        this.audioManager = Checks.checkNotNull(audioManager);
        this.policy = Checks.checkNotNull(policy);

        // With one stream at most, a new play can stop a sound that is already playing. A source
        // quality of 0 is the default.
        this.soundPool = new SoundPool(1, streamType, 0);
    }

    static final class SoundPoolStream implements AnimationComposition {

        private final SoundPoolPlayer owner;
        private final VibrationHelper vibration;

        private int soundId;
        /**
         * A value of -1 means no active stream, and isPlaying relies on this.
         */
        private int streamId = -1;
        /**
         * Looping is fixed off, so a sound plays once (loop count 0) and the vibration pattern
         * does not repeat.
         */
        private final boolean loop = false;

        private SoundPoolStream(SoundPoolPlayer owner, int soundId, long[] pattern) {
            this.owner = Checks.checkNotNull(owner);
            this.vibration = new VibrationHelper(owner.context, pattern);
            this.soundId = soundId;
        }

        public static SoundPoolStream create(SoundPoolPlayer owner, int soundId, long[] pattern) {
            return new SoundPoolStream(owner, soundId, pattern);
        }

        @Override
        public final void start() {
            SoundPoolPlayer poolPlayer = this.owner;
            if (poolPlayer.policy.isStreamEnabled(poolPlayer.streamType)) {
                // Sound ID -1 is set by close, so a closed handle plays no sound.
                if (!(soundId == -1)) {
                    // stream is loaded
                    float volume = (float) poolPlayer.audioManager.getStreamVolume(poolPlayer.streamType) /
                            (float) poolPlayer.audioManager.getStreamMaxVolume(poolPlayer.streamType);
                    streamId = poolPlayer.soundPool.play(soundId, volume, volume, 1, loop ? -1 : 0, 1.0f);
                }
            }

            // Vibration depends only on isVibrationEnabled. It runs even when policy mutes the stream or
            // the sound is unloaded.
            if (owner.policy.isVibrationEnabled()) {
                // Start vibration
                vibration.repeat = loop;
                vibration.vibrate();
            }
        }

        @Override
        public final void stop() {
            if (isPlaying()) {
                // Resetting streamId makes isPlaying return false until the next start.
                owner.soundPool.stop(streamId);
                streamId = -1;
            }
        }

        @Override
        public final boolean isPlaying() {
            return streamId != -1;
        }

        @Override
        public final void close() {
            // After unloading, soundId is set to -1, so a later start skips the sound but may
            // still vibrate.
            owner.soundPool.unload(soundId);
            soundId = -1;
        }
    }
}
