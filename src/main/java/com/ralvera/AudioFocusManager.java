/*
 * Pauses and resumes playback when audio focus changes or a phone call starts or ends, routing
 * both kinds of event through lookup tables to one shared pause action and one shared resume
 * action that call the FocusListener. requestFocus asks for permanent music-stream focus and
 * starts listening for call states, and releaseFocus undoes both. releaseFocus does nothing unless
 * requestFocus has run since the last release. It is also skipped while the pause action is inside
 * onLoseFocus, so a listener that releases focus while pausing still receives the events that
 * later resume it.
 */
package com.ralvera;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioFocusManager extends PhoneStateListener implements AudioManager.OnAudioFocusChangeListener {

    private static final Logger logger = LoggerFactory.getLogger(AudioFocusManager.class);

    /**
     * Keyed by AudioManager focus-change codes; onAudioFocusChange ignores a code that has no
     * entry.
     */
    private final ConcurrentHashMap<Integer, Runnable2> focusActions
            = new ConcurrentHashMap<Integer, Runnable2>();
    /**
     * Keyed by TelephonyManager call states: idle resumes, while off-hook and ringing pause.
     */
    private final ConcurrentHashMap<Integer, Runnable2> callStateActions
            = new ConcurrentHashMap<Integer, Runnable2>();
    private final Context context;
    private final FocusListener callback;
    /**
     * Set only between requestFocus and releaseFocus; releaseFocus treats null as nothing to
     * release.
     */
    private AudioManager audioManager;
    private boolean focusHeld;
    /**
     * True only while PauseAction is running the listener's onLoseFocus.
     */
    private boolean pausing;

    public AudioFocusManager(Context context, FocusListener listener) {
        this.context = context;
        this.callback = listener;

        // Both maps share these two instances, so an ended call and a regained focus run the same
        // resume path.
        Runnable2 resume = new ResumeAction();
        Runnable2 pause = new PauseAction();

        callStateActions.put(TelephonyManager.CALL_STATE_IDLE, resume);
        callStateActions.put(TelephonyManager.CALL_STATE_OFFHOOK, pause);
        callStateActions.put(TelephonyManager.CALL_STATE_RINGING, pause);

        focusActions.put(AudioManager.AUDIOFOCUS_GAIN, resume);
        focusActions.put(AudioManager.AUDIOFOCUS_LOSS, pause);
        // A transient focus loss is mapped to pause here, the same as a loss.
        focusActions.put(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, pause);
        // A loss that would allow ducking also pauses, so playback stops rather than continuing at
        // a lower volume.
        focusActions.put(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, pause);
    }

    public final void requestFocus() {
        logger.debug("request focus");
        audioManager = (AudioManager)
                context.getSystemService(Context.AUDIO_SERVICE);

        int result = audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        // On failure focusHeld stays false; releaseFocus still unregisters the call state listener.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            logger.debug("focus request failed");
        } else {
            focusHeld = true;
        }

        // Call states are tracked even when the focus request failed; if no telephony manager is
        // returned, calls are not tracked.
        TelephonyManager manager = SystemServices.getTelephonyManager(context);
        if (manager != null) {
            manager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Unregisters the call state listener and abandons focus if requestFocus has run since the last
     * release, whether or not focus is currently held; not while a focus or call pause is being
     * handled, so the gain or idle that follows can resume playback.
     */
    public final void releaseFocus() {
        if (audioManager != null && !pausing) {
            logger.debug("release focus");
            TelephonyManager manager = SystemServices.getTelephonyManager(context);
            if (manager != null) {
                manager.listen(this, PhoneStateListener.LISTEN_NONE);
            }

            audioManager = (AudioManager)
                    context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.abandonAudioFocus(this);
            focusHeld = false;
            audioManager = null;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusActions.containsKey(focusChange)) {
            focusActions.get(focusChange).execute();
        }
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if (callStateActions.containsKey(state)) {
            callStateActions.get(state).execute();
        }
    }

    final class PauseAction implements Runnable2 {
        @Override
        public final void execute() {
            focusHeld = false;
            pausing = true;
            try {
                callback.onLoseFocus();
            } finally {
                // The finally block ensures an exception from onLoseFocus cannot leave
                // releaseFocus blocked for good.
                pausing = false;
            }
        }
    }

    final class ResumeAction implements Runnable2 {
        @Override
        public final void execute() {
            // Focus is marked held on any resume, including one caused by a call returning to
            // idle, without requesting focus again.
            focusHeld = true;
            callback.onGainFocus();
        }
    }

}
