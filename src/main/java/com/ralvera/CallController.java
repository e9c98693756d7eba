/*
 * Plays the ringtone, dialing, reconnecting, connecting and call-ended sounds around a call's life
 * and keeps an on-screen call display bound while a call is current. An observer on the call
 * source's registry makes the first call current when the registry size changes and none is
 * current; it then binds the display service and attaches CallEndedListener, which clears that
 * state again. onIncomingCall and onCallChanged start looping sounds, each paired with a listener
 * that stops its sound once the call leaves the matching state or ends. The sounds are built on
 * the application executor, so reads made before that task runs see null.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.base.Function;
import android.content.Context;
import android.media.AudioManager;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.calls.CallOSDService;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.client.calls.Call;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.fromNullable;
import static com.google.common.base.Optional.of;

/*  It listens for incoming calls,
 *  stops ringing and turns on OSD if call is answered
 */
public class CallController {
    private static final Logger logger = LoggerFactory.getLogger(CallController.class);

    /**
     * Source whose registry callObserver is attached to; replaced only through setCallSource.
     */
    private CallController3 callSource;

    /**
     * Call the ringtone is playing for, absent when nothing rings; onRingingStopped stops the
     * ringtone only for this exact call.
     */
    private Optional<Call> ringingCall = absent();

    // TODO : publish either App or InCall service?
    public Optional<Call> currentCall = absent();
    /**
     * Set to false when a call becomes current and cleared when it ends; a present false makes
     * CallEndedListener send the callEnded event with FROM_RECEIVER.
     */
    public Optional<Boolean> remoteHangup = absent();

    /**
     * Outgoing call the dialing sound is playing for, matched by ConnectingListener before it
     * stops that sound.
     */
    private Optional<Call> connectingCall = absent();

    /**
     * Binding to the on-screen call service; present from the moment a call becomes current until
     * CallEndedListener unbinds it.
     */
    Optional<ServiceHolder<CallOSDService>> osdBinding = absent();

    /**
     * Last value passed to onCallChanged, absent when that value was null.
     */
    public Optional<Call> lastCall = absent();
    private final CallSourceObserver callObserver = new CallSourceObserver();

    /*
     *  Services
     */
    final Context context;
    // Sounds
    private final AtomicReference<AnimationComposition> ringtone = new AtomicReference<>();
    /**
     * Each sound reference stays null until the constructor's executor task stores it.
     */
    private final AtomicReference<AnimationComposition> callEndedSound = new AtomicReference<>();
    private final AtomicReference<AnimationComposition> dialingSound = new AtomicReference<>();
    private final AtomicReference<AnimationComposition> connectingSound = new AtomicReference<>();
    private final AtomicReference<AnimationComposition> reconnectingSound = new AtomicReference<>();

    /**
     * Each listener is a single shared instance, so the same object passed to addListener can
     * later be passed to removeListener.
     */
    final CallEndedListener callEndListener = new CallEndedListener();
    private final RingingStopListener ringingStopListener = new RingingStopListener();
    private final ConnectingListener connectingListener = new ConnectingListener();
    private final ReconnectingListener reconnectingListener = new ReconnectingListener();


    /* Tracking */
    final MixpanelTracker analytics = new MixpanelTracker();

    public CallController(final WiperApplication app) {
        super();
        context = app;
        MixpanelTracker.ignoreContext(app);

        // Players are created off the constructor's thread; lazySet gives no ordering to other
        // threads, so a get() soon after construction may still return null.
        app.executor.execute(new Runnable() {
            @Override
            public void run() {
                final RingtonePlayer plr = new RingtonePlayer(app, new long[] {0, 200, 100, 200, 100, 600, 100});
                plr.setLooping(true);
                ringtone.lazySet(plr); // loop while ringing

                callEndedSound.lazySet(WiperApplication.getInstance().soundCache.createCallSound(R.raw.call_ended));

                final SoundPlayer player = new SoundPlayer(app, "dialing_long.mp3");
                player.setLooping(true);
                dialingSound.lazySet(player);

                connectingSound.lazySet(WiperApplication.getInstance().soundCache.createCallSound(R.raw.connecting));

                // Uses the voice-call stream and loops until ReconnectingListener stops it.
                final SoundPlayer connectionPlayer = new SoundPlayer(app, AudioManager.STREAM_VOICE_CALL, R.raw.reconnecting);
                connectionPlayer.setLooping(true);
                reconnectingSound.lazySet(connectionPlayer);
            }
        });
    }

    /**
     * Detaches the observer from the old source before attaching it to the new one, so the old
     * registry stops driving this controller; passing null only detaches.
     */
    public void setCallSource(CallController3 source) {
        if (this.callSource != null) {
            this.callSource.getRegistry().removeObserver(callObserver);
        }
        this.callSource = source;
        if (this.callSource != null) {
            this.callSource.getRegistry().addObserver(callObserver);
        }
    }

    /**
     * Records the call, pushes currentCall (not the argument) to the display service when it is
     * available, then starts the dialing or reconnecting sound for the new state.
     */
    public final void onCallChanged(Call call) {
        lastCall = fromNullable(call);

        // Yields a service only when a binding exists and its holder supplies one; otherwise the
        // loop body is skipped.
        for (CallOSDService osd : OptionalUtils.<ServiceHolder<CallOSDService>, CallOSDService>flatMapOptional(osdBinding, ServiceHolder.<CallOSDService>getService()).asSet()) {
            for (Call current : currentCall.asSet()) {
                osd.setCall(current);
            }
        }

        if (null != call) {
            // Only outgoing connecting calls get the dialing sound here.
            if (Call.State.Connecting == call.getState() && !call.isIncoming()) {
                // Remembered so ConnectingListener stops the dialing sound only for this same
                // call.
                connectingCall = Optional.of(call);
                call.addListener(connectingListener);

                if (dialingSound.get() != null) {
                    dialingSound.get().start();
                }
            } else if (Call.State.Reconnecting == call.getState()) {
                final AnimationComposition player = reconnectingSound.get();
                // Returning early while the player is unloaded or already playing keeps repeated
                // Reconnecting updates from adding a second listener or restarting the loop.
                if (player == null || player.isPlaying()) {
                    return;
                }

                call.addListener(reconnectingListener);
                player.start();
            }
        }
    }

    /**
     * Start ringing for the call
     */
    public void onIncomingCall(Call call) {
        // Ringing is tracked and the stop listener attached even when the ringtone is not loaded
        // yet, so a later end still clears ringingCall.
        final RingtonePlayer plr = (RingtonePlayer) ringtone.get();
        if (plr != null) {
            plr.start();
        }
        ringingCall = of(call);
        call.addListener(ringingStopListener);
    }

    public final void onRingingStopped(Call call) {
        // Only the call that started ringing stops it; e.g. if call A rings and call B ends, the
        // ringtone keeps playing.
        if (ringingCall.equals(of(call))) {
            final RingtonePlayer plr = (RingtonePlayer) ringtone.get();
            if (plr != null) {
                plr.stop();
            }
            ringingCall = absent();
            call.removeListener(ringingStopListener);
        }
    }



    /**
     *  Observe the call registry (single/multiple calls)
     *  and show call OSD
     */
    final class CallSourceObserver implements Observer<CallController3.CallRegistry> {
        /**
         * Registry size seen on the previous update, starting at 0.
         */
        private int lastSize;

        @Override
        public void handleUpdate(CallController3.CallRegistry registry) {
            final int size = registry.size();
            // Acts only on size changes; a drop to 0 just records the size, and a new call while
            // one is current is ignored, e.g. 0→1 makes the call current, 1→2 returns at the
            // currentCall check.
            if (size == lastSize) {
                return;
            }

            lastSize = size;
            if (size <= 0) {
                return;
            }

            if (CallController.this.currentCall.isPresent()) {
                return;
            }
            // The first call from the registry's iterator becomes the current call.
            final Call call = registry.iterator().next();
            CallController.this.currentCall = of(call);
            CallController.this.remoteHangup = of(false);

            call.addListener(callEndListener);

            // Once the service connects it receives the call and the listener removes itself, so
            // later reconnections do not set the call again.
            final ServiceHolder<CallOSDService> serviceHolder = CallOSDService.bindToService(context);
            osdBinding = of(serviceHolder);
            serviceHolder.addListener(new ServiceHolder.ServiceListener<CallOSDService>() {
                @Override
                public void onDisconnected(CallOSDService service) {
                }

                @Override
                public void onConnected(CallOSDService service) {
                    service.setCall(call);

                    serviceHolder.removeListener(this);
                }
            });
        }
    }

    /**
     *  Stop connecting on start
     */
    final class ConnectingListener implements Call.Listener {
        @Override
        public void onCallEnded(Call call) {
            // Reacts only for the recorded connecting call.
            if (connectingCall.equals(of(call))) {
                if (dialingSound.get() != null) {
                    // Stop ringing if running
                    dialingSound.get().stop();
                }
                connectingCall = absent();
                call.removeListener(connectingListener);
            }
        }

        @Override
        public void handleUpdate(Call call) {
            // Any state other than Connecting is handled as an end, stopping the dialing sound as
            // soon as the call is answered or fails.
            if (!Call.State.Connecting.equals(call.getState())) {
                onCallEnded(call);
            }
        }

        @Override
        public void onCallStarted(Call call) {
        }
    }
    /*
     * Re-try connection sound
     * Warn user about connection lost
     */
    final class ReconnectingListener implements Call.Listener {
        @Override
        public void onCallEnded(Call call) {
            // Removes itself and stops the looping sound; reached on end, on any state other than
            // Reconnecting, and on start.
            call.removeListener(reconnectingListener);

            if (reconnectingSound.get() != null) {
                reconnectingSound.get().stop();
            }
        }

        @Override
        public void handleUpdate(Call call) {
            if (!Call.State.Reconnecting.equals(call.getState())) {
                onCallEnded(call);
            }
        }

        @Override
        public void onCallStarted(Call call) {
            // An established call must also stop the looping reconnecting sound.
            onCallEnded(call);
        }
    }

    /**
     *  Stop ringing on end
     */
    final class RingingStopListener implements Call.Listener {
        @Override
        public void onCallEnded(Call call) {
            // Delegates to onRingingStopped, which ignores calls other than the ringing one.
            onRingingStopped(call);
        }

        @Override
        public void handleUpdate(Call call) {
        }

        @Override
        public void onCallStarted(Call call) {
        }
    }


    final class CallEndedListener implements Call.Listener {
        @Override
        public void onCallEnded(Call call) {
            // Clears the current call, sends the receiver-side end event, unbinds the display
            // service and plays the call-ended sound.
            currentCall = absent();
            // transform runs the function only when a value is present; its result is discarded
            // and the call is made for its side effect.
            remoteHangup.transform(new Function<Boolean, Object>() {
                @Override
                public Object apply(Boolean input) {
                    if (!input) {
                        analytics.onEvent(AnalyticsEvents.callEnded(Properties.CallEnded.FROM_RECEIVER));
                    }

                    return GeneralUtils.nullVoid;
                }
            });

            remoteHangup = absent();
            call.removeListener(callEndListener);

            // The binding is dropped after unbinding, so the next current call binds a fresh
            // service holder.
            if (osdBinding.isPresent()) {
                context.unbindService(osdBinding.get());
                osdBinding = absent();
            }

            if (connectingSound.get() != null) {
                callEndedSound.get().start();
            }

            MixpanelTracker.noOp();
        }

        @Override
        public void handleUpdate(Call call) {
        }

        @Override
        public void onCallStarted(Call call) {
            // Plays the connecting sound once when the call starts, if that sound has been loaded.
            if (connectingSound.get() != null) {
                connectingSound.get().start();
            }
        }
    }
}
