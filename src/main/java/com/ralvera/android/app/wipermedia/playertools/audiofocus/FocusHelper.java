/*
 * Turns audio-focus changes and phone call-state changes into focusGained or focusLost calls on
 * the Focusable passed in. Two lookup tables are filled once in the constructor and map each event
 * code to one of two shared processors; codes not in the tables are ignored.
 * requestFocusAndSetListeners registers this object with both AudioManager and TelephonyManager,
 * and disableFocusListeners undoes both registrations, so the pair should bracket the period in
 * which the player wants focus.
 */
package com.ralvera.android.app.wipermedia.playertools.audiofocus;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ralvera.android.app.wipermedia.playertools.mediaplayer.interfaces.Focusable;
import com.ralvera.SystemServices;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FocusHelper extends PhoneStateListener implements AudioManager.OnAudioFocusChangeListener{

	private static final Logger log = LoggerFactory.getLogger(FocusHelper.class);

	/**
	 * Keyed by AudioManager focus-change codes; it is read on every onAudioFocusChange and is not
	 * modified after initializeGainProcessor.
	 */
	private final ConcurrentHashMap<Integer, FocusEventProcessor>	gainAudioProcessors  = new ConcurrentHashMap<Integer, FocusEventProcessor>();
	/**
	 * Keyed by TelephonyManager call states; it has the same lifecycle as gainAudioProcessors.
	 */
	private final ConcurrentHashMap<Integer, FocusEventProcessor> 	gainPhoneProcessors  = new ConcurrentHashMap<Integer, FocusEventProcessor>();

	private final Context 											context;
	private final Focusable 										playerFocusable;

	/**
	 * Both the request path and the abandon path fetch this from the context again, so it is set
	 * before each use.
	 */
	private AudioManager 											audioManager;

	public FocusHelper(Context context, Focusable playerFocusable) {
		this.context = context;
		this.playerFocusable = playerFocusable;
		initializeGainProcessor();
	}


	////////////////////////////////////////////////////////////////////////////
	// Public methods
	////////////////////////////////////////////////////////////////////////////
	public void requestFocusAndSetListeners() {

		requestAudioFocusAndSetListener();
		requestPhoneFocusAndSetListener();
	}

	public void disableFocusListeners() {

		//disable phone listener
		TelephonyManager telephonyManager = SystemServices.getTelephonyManager(context);
		if (telephonyManager != null) {
			// LISTEN_NONE removes this listener from all telephony events; a null TelephonyManager
			// is skipped here, as it is on the register path.
			telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
		}

		//disable audio focus listener
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Releases the audio focus held under this listener, so onAudioFocusChange stops receiving
		// changes.
		audioManager.abandonAudioFocus(this);
	}

	private void requestAudioFocusAndSetListener() {

		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Asks for long-term focus on the music stream with this object as the change listener;
        // later gains and losses arrive in onAudioFocusChange.
        int result = audioManager.requestAudioFocus(this,
				// Use the music stream.
				AudioManager.STREAM_MUSIC,
				// Request permanent focus.
				AudioManager.AUDIOFOCUS_GAIN);
		// A refused request is only logged, and nothing else changes.
		if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
			log.debug("focus request failed");
		}
	}

	private void requestPhoneFocusAndSetListener() {

		// Get a reference to the TelephonyManager
		TelephonyManager telephonyManager = SystemServices.getTelephonyManager(context);
		// Register the listener with the telephony manager
		// Listen for changes to the device call state.
		if (telephonyManager != null) {
			// LISTEN_CALL_STATE makes the system call onCallStateChanged whenever the device call
			// state changes.
			telephonyManager.listen(this, LISTEN_CALL_STATE);
		}
	}


	@Override
	public void onAudioFocusChange(int focusChange) {

		handleAudioStateChange(focusChange);
	}

	@Override
	public void onCallStateChanged(int callState, String incomingNumber) {

		// incomingNumber is not used; only the state code selects a processor.
		handlePhoneStateChange(callState);
	}


	////////////////////////////////////////////////////////////////////////////
	// Private utility methods
	////////////////////////////////////////////////////////////////////////////
	private void handlePhoneStateChange(int callState) {

		// States with no entry are dropped; the containsKey guard keeps get from returning null.
		if (gainPhoneProcessors.containsKey(callState)) {
			gainPhoneProcessors.get(callState).processEvent();
		}
	}

	private void handleAudioStateChange(int focusChange) {

		// For example, AUDIOFOCUS_LOSS_TRANSIENT maps to the lost processor and reports focusLost,
		// while a code with no entry, such as AUDIOFOCUS_GAIN_TRANSIENT, does nothing.
		if (gainAudioProcessors.containsKey(focusChange)) {
			gainAudioProcessors.get(focusChange).processEvent();
		}
	}

	private void initializeGainProcessor() {

		GetGainProcessor getGain = new GetGainProcessor();
		LostGainProcessor losGain = new LostGainProcessor();

		// Idle means no call is active, so it counts as regaining focus; off-hook and ringing both
		// count as losing it.
		gainPhoneProcessors.put(TelephonyManager.CALL_STATE_IDLE, getGain);
		gainPhoneProcessors.put(TelephonyManager.CALL_STATE_OFFHOOK, losGain);
		gainPhoneProcessors.put(TelephonyManager.CALL_STATE_RINGING, losGain);

		// Every kind of audio loss, including the duckable one, is treated as a full loss; only
		// AUDIOFOCUS_GAIN restores focus.
		gainAudioProcessors.put(AudioManager.AUDIOFOCUS_GAIN, getGain);
		gainAudioProcessors.put(AudioManager.AUDIOFOCUS_LOSS, losGain);
		gainAudioProcessors.put(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, losGain);
		gainAudioProcessors.put(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, losGain);
	}


	////////////////////////////////////////////////////////////////////////////
	// Nested (inner and another) classes
	////////////////////////////////////////////////////////////////////////////

	private class LostGainProcessor implements FocusEventProcessor {

		/**
		 * Forwards any mapped loss event to the player's Focusable.
		 */
		@Override
		public void processEvent() {

			playerFocusable.focusLost();
		}
	}

	private class GetGainProcessor implements FocusEventProcessor {

		@Override
		public void processEvent() {

			playerFocusable.focusGained();
		}
	}
}
