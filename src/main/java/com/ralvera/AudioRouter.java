/*
 * Routes call audio between earpiece, loudspeaker and headsets through the Android AudioManager.
 * The constructor records the mode, mic mute and speaker state found on entry, then unmutes the
 * microphone, turns the speaker off and tries Bluetooth SCO. Callers ask for the speaker with
 * setSpeakerRequested, and the request is remembered. The speaker is only switched on while no
 * wired or Bluetooth headset is connected. Each headset broadcast replays the remembered request,
 * so plugging a headset moves audio off the speaker and unplugging it brings the speaker back.
 */
package com.ralvera;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.ralvera.utils.Try;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Supplier;

public class AudioRouter {

    private static final Logger LOG = LoggerFactory.getLogger(AudioRouter.class);

    final Context context;
    final ToneGenerator toneGenerator;
    final AudioManager audioManager;
    /**
     * One receiver instance is registered under three separate filters, so wired plugs, Bluetooth
     * connection changes and Bluetooth audio changes all reach the same onReceive.
     */
    final HeadsetReceiver headsetReceiver = new HeadsetReceiver();
    final boolean previousSpeakerOn;
    final int previousMode;
    final boolean previousMicMute;

    boolean speakerOn;
    /**
     * What the caller last asked for, kept apart from speakerOn so headset broadcasts can
     * re-evaluate it.
     */
    private boolean speakerRequested;

    public AudioRouter(Context androidContext) {
        context = androidContext;
        toneGenerator = Try.of(ToneGeneratorSupplier.INSTANCE).get();
        audioManager = (AudioManager) androidContext.getSystemService(Context.AUDIO_SERVICE);
        androidContext.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        androidContext.registerReceiver(headsetReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
        androidContext.registerReceiver(headsetReceiver, new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));

        // Read before the two setters below, which would otherwise overwrite what is recorded
        // here.
        previousMode = audioManager.getMode();
        previousMicMute = audioManager.isMicrophoneMute();
        previousSpeakerOn = audioManager.isSpeakerphoneOn();

        audioManager.setMicrophoneMute(false);
        audioManager.setSpeakerphoneOn(false);
        startBluetoothSco();
    }

    private static boolean hasBluetoothHeadset() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // No default adapter, as on a device without Bluetooth, counts as no headset.
        boolean bluetoothActive = adapter != null
                && adapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED;

        LOG.info("has {} bluetooth headset", bluetoothActive ? "" : "no");

        return bluetoothActive;
    }

    public boolean isHeadsetConnected() {
        return hasBluetoothHeadset() || audioManager.isWiredHeadsetOn();
    }

    /**
     * Example: with a wired headset plugged in, setSpeakerRequested(true) applies false and
     * returns false, while speakerRequested stays true, so unplugging the headset turns the
     * speaker on.
     */
    public boolean setSpeakerRequested(boolean requested) {
        speakerRequested = requested;
        return setSpeakerOn(requested && !isHeadsetConnected());
    }

    void startBluetoothSco() {
        // SCO is started only when off-call SCO is supported and a Bluetooth headset is connected;
        // otherwise nothing happens.
        if (audioManager.isBluetoothScoAvailableOffCall() && hasBluetoothHeadset()) {
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
        }
    }

    public boolean setSpeakerOn(boolean on) {
        speakerOn = on;
        audioManager.setSpeakerphoneOn(speakerOn);

        if (!speakerOn) {
            startBluetoothSco();
        }

        return speakerOn;
    }

    final class HeadsetReceiver extends BroadcastReceiver {

        private HeadsetReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.info("headset is " + (isHeadsetConnected() ? "" : "not ") + " plugged");
            // Replays the stored request against the new headset state instead of forcing a value.
            setSpeakerRequested(speakerRequested);
        }

    }

    static final class ToneGeneratorSupplier implements Supplier<ToneGenerator> {

        public static final Supplier<ToneGenerator> INSTANCE = new ToneGeneratorSupplier();

        private ToneGeneratorSupplier() {}

        @Override
        public ToneGenerator get() {
            // Voice-call stream at volume 25 on ToneGenerator's 0 to 100 scale.
            return new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 25);
        }

    }

}
