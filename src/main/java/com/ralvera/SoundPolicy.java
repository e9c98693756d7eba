package com.ralvera;

/**
 * isEnabled gates vibration; isStreamEnabled gates sound for one stream type.
 */
public interface SoundPolicy {

    boolean isEnabled();

    boolean isStreamEnabled(int streamType);
}
