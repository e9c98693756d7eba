package com.ralvera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioRouterTest {

    @Test
    public void speakerFollowsTheHeadset() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setSpeakerphoneOn(true);
        AudioRouter router = new AudioRouter(context);
        assertFalse(audio.isSpeakerphoneOn());

        assertTrue(router.setSpeakerRequested(true));
        assertTrue(audio.isSpeakerphoneOn());

        plug(context, audio, true);
        assertFalse(audio.isSpeakerphoneOn());

        plug(context, audio, false);
        assertTrue(audio.isSpeakerphoneOn());
    }

    private static void plug(Context context, AudioManager audio, boolean plugged) {
        audio.setWiredHeadsetOn(plugged);
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
        ShadowLooper.idleMainLooper();
    }
}
