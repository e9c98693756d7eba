/*
 * Supplies the system AudioManager, looked up through the held Context, wherever a Guava Supplier
 * is expected.
 */
package com.ralvera;

import android.content.Context;
import android.media.AudioManager;
import com.google.common.base.Supplier;

final class AudioManagerProvider implements Supplier<AudioManager> {

    private final Context context;

    private AudioManagerProvider(Context context) {
        this.context = context;
    }

    public static AudioManagerProvider create(Context context) {
        return new AudioManagerProvider(context);
    }

    public AudioManager getAudioManager() {
        // There is no caching: each call asks the context for the audio service again.
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public AudioManager get() {
        return getAudioManager();
    }
}
