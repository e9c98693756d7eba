package com.ralvera.android.utils.sound;

/**
 * Says whether the app's short sounds may play on a stream and whether they may vibrate.
 */
public interface SoundPlaybackPolicy {

    boolean isPlaybackAllowed(int streamType);

    boolean isVibrationAllowed();
}
