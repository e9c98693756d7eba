/*
 * Watches the system phone-call state and keeps it in hasPstnCall. It only listens when the device
 * has telephony and READ_PHONE_STATE is granted; otherwise the flag stays false. The receiver
 * updates the flag on each phone-state broadcast and tells the registered listeners only when the
 * new state is not idle. It also holds the audio manager, a no-op focus listener and a check for
 * the audio-settings permission.
 */
package com.ralvera;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.common.collect.ImmutableSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks whether a PSTN call is in progress.
 */
public class PhoneStateMonitor {

    static final Logger log = LoggerFactory.getLogger(PhoneStateMonitor.class);

    @TargetApi(Build.VERSION_CODES.FROYO)
    public static final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public final void onAudioFocusChange(int focusChange) {
            // Do nothing so far
        }
    }

    public interface PstnCallListener {

        void onPstnCallChanged();
    }

    final class PhoneStateReceiver extends BroadcastReceiver {

        private PhoneStateReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Example: a ringing or off-hook state sets the flag to true and calls every listener.
            // An idle state clears the flag and notifies no one.
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            log.info("PhoneStateReceiver: new call state is {}", state);
            PhoneStateMonitor.this.hasPstnCall = !StringUtils2
                    .areEqual((CharSequence) TelephonyManager.EXTRA_STATE_IDLE, (CharSequence) state);
            log.info("has pstn calls: {}", Boolean.valueOf(PhoneStateMonitor.this.hasPstnCall));
            if (PhoneStateMonitor.this.hasPstnCall) {
                for (PstnCallListener listener : PhoneStateMonitor.this.pstnListeners) {
                    listener.onPstnCallChanged();
                }
            }
        }
    }

    private final Context context;

    final AudioFocusListener focusListener = new AudioFocusListener();
    final AudioManager audioManager;

    boolean hasPstnCall;
    /**
     * Immutable and empty by default. Adding a listener means replacing the whole set.
     */
    ImmutableSet<PstnCallListener> pstnListeners = ImmutableSet.of();

    public PhoneStateMonitor(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean telephonyAvailable = this.context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        boolean phoneStateAvailable = this.context.getPackageManager()
                .checkPermission(Manifest.permission.READ_PHONE_STATE, this.context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        // Both checks must pass. Without either one, no receiver is registered and the flag is
        // never set.
        if (telephonyAvailable && phoneStateAvailable) {
            this.context
                    .registerReceiver(new PhoneStateReceiver(),
                            new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
            // The initial value is taken from the current call state: any value above
            // CALL_STATE_IDLE, meaning ringing or off-hook, counts as an active call.
            this.hasPstnCall = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE))
                    .getCallState() > TelephonyManager.CALL_STATE_IDLE;
            log.info("has pstn calls: {}", Boolean.valueOf(this.hasPstnCall));
        }
    }

    /**
     * Checked on each call against the package manager, not cached from construction.
     */
    final boolean canModifyAudioSettings() {
        return this.context.getPackageManager().checkPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS,
                this.context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }
}
