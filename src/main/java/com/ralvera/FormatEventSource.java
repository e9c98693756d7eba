package com.ralvera;

/**
 * A media source that reports the format of its tracks as playback switches between them.
 */
public interface FormatEventSource {

    /**
     * Track types: 0 audio, 1 video, 2 text.
     */
    int TYPE_AUDIO = 0;
    int TYPE_VIDEO = 1;
    int TYPE_TEXT = 2;

    interface Listener {
        void onFormatChanged(int type, TrackFormat format);
    }

    void setFormatListener(Listener listener);
}
