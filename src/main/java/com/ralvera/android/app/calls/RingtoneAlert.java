/*
 * Plays a ringtone on the ring stream together with a vibration pattern. play switches the audio
 * mode to ringtone and requests audio focus only while call sound is on in settings, but it
 * vibrates either way. stop abandons the focus, restores the saved mode and cancels the vibration.
 */
package com.ralvera.android.app.calls;

import android.content.Context;
import android.media.AudioManager;

import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.utils.Vibration;
import com.ralvera.android.utils.sound.Music;

public class RingtoneAlert extends Music {

    private final AudioManager audioManager;
    private final FocusListener audioFocusListener = new FocusListener();
    private final Vibration vibration;
    private int previousAudioManagerMode;

    public RingtoneAlert(Context context, int soundResource, long[] vibrationPattern) {
        super(context, AudioManager.STREAM_RING, soundResource);
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.vibration = new Vibration(context, vibrationPattern);
        this.mediaPlayer.setScreenOnWhilePlaying(true);
    }

    public RingtoneAlert(Context context, String soundAsset, long[] vibrationPattern) {
        super(context, AudioManager.STREAM_RING, soundAsset);
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.vibration = new Vibration(context, vibrationPattern);
        this.mediaPlayer.setScreenOnWhilePlaying(true);
    }

    @Override
    public void play() {
        if (isEnabled()) {
            // Saved so stop can put the audio mode back after ringing.
            this.previousAudioManagerMode = audioManager.getMode();
            //noinspection deprecation
            this.audioManager.setMode(AudioManager.MODE_RINGTONE);
            this.audioManager.requestAudioFocus(this.audioFocusListener, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN);

            super.play();
        }
        // Vibration does not depend on the call-sound setting.
        this.vibration.vibrate();
    }

    @Override
    public void stop() {
        this.audioManager.abandonAudioFocus(this.audioFocusListener);

        super.stop();
        //noinspection deprecation
        this.audioManager.setMode(this.previousAudioManagerMode);
        this.vibration.cancel();
    }

    @Override
    public void setRepeated(boolean repeated) {
        super.setRepeated(repeated);
        // Keeps the vibration's repetition in step with the sound's.
        this.vibration.setRepeated(repeated);
    }

    public boolean isEnabled() {
        return isCallSoundEnabled();
    }

    private static boolean isCallSoundEnabled() {
        return WiperApplication.getInstance().getSettings().isCallSoundOn();
    }

    private class FocusListener implements AudioManager.OnAudioFocusChangeListener {

        private FocusListener() {
        }

        public void onAudioFocusChange(int focusChange) {
            // Only a permanent focus loss stops the alert; transient losses leave it ringing.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
                RingtoneAlert.this.stop();
        }
    }
}
