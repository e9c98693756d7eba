/*
 * Plays the ringtone on the ring stream and vibrates with the given pattern. Sound plays only when
 * the stored setting allows call sounds; vibration runs either way. start saves the current audio
 * mode, switches to ringtone mode and requests audio focus; stop abandons focus, restores the
 * saved mode and cancels vibration. Permanent loss of focus stops it.
 */
package com.ralvera;

import android.content.Context;
import android.media.AudioManager;

import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Ringtone player is responsible for starting/stopping ringer.
 *  It controls both Sound and Vibration
 */
public class RingtonePlayer extends SoundPlayer {
	private static final Logger logger = LoggerFactory.getLogger(RingtonePlayer.class);

    private final VibrationHelper vibration;
	private final AudioManager audioManager;
	private final AudioFocusListener focusListener = new AudioFocusListener();
	/**
	 * Audio mode saved by start and restored by stop; a stop before any start restores the field
	 * default 0.
	 */
	private int previousMode;

	public RingtonePlayer(Context context, long[] vibrationPattern) {
		super(context, AudioManager.STREAM_RING, R.raw.ringtone);
		audioManager = ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE));
		vibration = new VibrationHelper(context, vibrationPattern);
		mediaPlayer.setScreenOnWhilePlaying(true);
	}

	@Override
	public final void start() {
		// The setting gates sound only; vibrate below runs either way.
		if (WiperApplication.getInstance().storage.isSoundCall()) {
			logger.debug("focus: play ringtone");
			previousMode = audioManager.getMode();
			audioManager.setMode(AudioManager.MODE_RINGTONE);
			audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN);
			// Rewinds so every ring starts from the beginning of the tone.
			mediaPlayer.seekTo(0x0);
			super.start();
		}

		vibration.vibrate();
	}

	@Override
	public final void setLooping(boolean loop) {
		super.setLooping(loop);
		// Vibration repeats exactly when the sound loops.
		vibration.repeat = loop;
	}

	@Override
	public final void stop() {
		logger.debug("focus: stop ringtone");
		audioManager.abandonAudioFocus(focusListener);
		super.stop();
		audioManager.setMode(previousMode);

		if (vibration.canVibrate()) {
			vibration.vibrator.cancel();
		}
	}

	final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
		@Override
		public void onAudioFocusChange(int focusChange) {
			// Only permanent focus loss stops ringing; transient losses are ignored.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				RingtonePlayer.this.stop();
			}
		}
	}
}
