package com.ralvera;

import java.io.File;

/**
 * A finished voice recording: the audio file and how long it runs, in milliseconds.
 */
public final class VoiceRecordResult {
    public final File file;
    public final long duration;

    public VoiceRecordResult(final File file, final long duration) {
        this.file = Preconditions.checkNotNull(file);
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "VoiceRecordResult(" + file + ", " + duration + " ms)";
    }
}
