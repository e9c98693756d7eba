package com.ralvera;

/**
 * isVibrationEnabled gates vibration; isStreamEnabled gates sound for one stream type.
 */
public interface SoundPolicy {

    boolean isVibrationEnabled();

    boolean isStreamEnabled(int streamType);
}
