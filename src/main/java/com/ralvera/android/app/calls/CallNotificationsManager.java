/*
 * Drives the sounds, overlay and tracking around calls. It plays a looping ringtone for an
 * incoming call and a looping dialing tone while an outgoing call connects, plus one sound when a
 * call is established and another when the active call ends. The four sounds load on the
 * application's background executor, so a slot may still be null when a call event arrives, and
 * every use checks for that. Once a Calls controller is set, ActiveCallsObserver picks an active
 * call, onActiveCall binds the call overlay service to it, and per-call listeners undo that state
 * when the call ends.
 */
package com.ralvera.android.app.calls;

import android.content.Context;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.AnimationComposition;
import com.ralvera.GeneralUtils;
import com.ralvera.RingtonePlayer;
import com.ralvera.ServiceHolder;
import com.ralvera.SoundPlayer;
import com.ralvera.client.calls.Call;
import com.ralvera.client.calls.Calls;
import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.observers.Observer;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallNotificationsManager {

    private static final Logger log = LoggerFactory.getLogger(CallNotificationsManager.class);
    /**
     * Source of active-call updates; null until setCoreCallsController runs, and swapping it moves
     * activeCallsObserver from the old controller to the new one.
     */
    private Calls calls;
    /**
     * Call whose ringtone is playing; present from onIncomingCall until onUserReactedOnCall
     * receives the same call.
     */
    private Optional<Call> ringingCall = Optional.absent();
    private Optional<Call> activeCall = Optional.absent();
    /**
     * Present only while an active call is tracked: false from onActiveCall, true once dropCall
     * ran, cleared in onActiveCallFinished.
     */
    private Optional<Boolean> activeCallDropped = Optional.absent();
    private Optional<Call> dialingCall = Optional.absent();
    /**
     * Connection to the overlay service for the active call; unbound and cleared when that call
     * finishes.
     */
    private Optional<ServiceHolder<CallOSDService>> activeCallOSD = Optional.absent();
    private Optional<Call> displayedCall = Optional.absent();
    private final ActiveCallsObserver activeCallsObserver = new ActiveCallsObserver();
    /**
     * Filled by the background task started in the constructor; lazySet writes without waiting,
     * and readers treat null as not loaded yet.
     */
    private final AtomicReference<AnimationComposition> ringtone = new AtomicReference<AnimationComposition>();
    private final AtomicReference<AnimationComposition> callFinishedSound = new AtomicReference<AnimationComposition>();
    private final AtomicReference<AnimationComposition> dialingCallSound = new AtomicReference<AnimationComposition>();
    private final AtomicReference<AnimationComposition> callEstablishedSound = new AtomicReference<AnimationComposition>();
    private final ActiveCallFinishedListener activeCallFinishedListener = new ActiveCallFinishedListener();
    private final RingingCallFinishedListener ringingCallFinishedListener = new RingingCallFinishedListener();
    private final DialingCallFinishedListener dialingCallFinishedListener = new DialingCallFinishedListener();
    private final MixPanel.TrackingSupport trackingSupport = new MixPanel.TrackingSupport();
    private final Context context;

    public CallNotificationsManager(final WiperApplication context) {
        this.context = context;
        this.trackingSupport.onCreated(context);

        // Loading runs off the calling thread; until it finishes, onIncomingCall, onDialing and
        // the listeners skip a missing sound instead of failing.
        context.getBackgroundTaskExecutor().execute(new Runnable() {

            @Override
            public void run() {
                CallNotificationsManager.this.ringtone.lazySet(loadRingtone(context));
                CallNotificationsManager.this.callFinishedSound.lazySet(loadCallFinishedSound());
                CallNotificationsManager.this.dialingCallSound.lazySet(loadDialingTone(context));
                CallNotificationsManager.this.callEstablishedSound.lazySet(loadCallEstablishedSound());
            }
        });
    }

    public void setCoreCallsController(Calls calls) {
        // Unhook from the previous controller first so its updates stop reaching this manager;
        // passing null only detaches.
        if (this.calls != null) {
            this.calls.getActiveCalls().removeObserver(this.activeCallsObserver);
        }

        this.calls = calls;
        if (this.calls != null) {
            this.calls.getActiveCalls().addObserver(this.activeCallsObserver);
        }
    }

    /**
     * Stores the call shown to the user, pushes the current active call to an already connected
     * overlay, and starts the dialing tone when the shown call is a connecting audio call.
     */
    public void setDisplayedCall(Call call) {
        this.displayedCall = Optional.fromNullable(call);
        if (this.activeCallOSD.isPresent()) {
            CallOSDService binding = this.activeCallOSD.get().getBinding();
            // getBinding can be null while the service is still binding; in that case the
            // onConnected listener from onActiveCall hands the call over instead.
            if ((binding != null) && (this.activeCall.isPresent())) {
                Call osdCall = this.activeCall.get();
                // setCall re-decides whether the overlay is shown.
                binding.setCall(osdCall);
            }

        }

        // Example: a Connecting call without video starts the dialing tone; a Connecting video
        // call, or a call in any other state, does not.
        if ((call != null) && (Call.State.Connecting == call.getState()) && (!call.isVideoActive()))
            onDialing(call);
    }

    /**
     * The cast assumes the ringtone slot always holds a RingtonePlayer, which loadRingtone
     * guarantees.
     */
    public void onIncomingCall(Call call) {
        RingtonePlayer sound = (RingtonePlayer) this.ringtone.get();
        if (sound != null) {
            sound.start();
        }
        // Remembered so onUserReactedOnCall stops the ringtone only for this call; the listener
        // stops it if the call ends unanswered.
        this.ringingCall = Optional.of(call);
        call.addListener(this.ringingCallFinishedListener);
    }

    public void onDialing(Call call) {
        this.dialingCall = Optional.of(call);
        call.addListener(this.dialingCallFinishedListener);
        if (this.dialingCallSound.get() != null)
            this.dialingCallSound.get().start();
    }

    /**
     * Does nothing unless the call is the one being dialed, so a late event for another call
     * leaves the current dialing tone playing.
     */
    private void onStopDialing(Call call) {
        if (this.dialingCall.equals(Optional.of(call))) {
            if (this.dialingCallSound.get() != null) {
                this.dialingCallSound.get().stop();
            }
            this.dialingCall = Optional.absent();
            call.removeListener(this.dialingCallFinishedListener);
        }
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    public void onActiveCall(Call call) {
        // Starts as not dropped so onActiveCallFinished can tell whether dropCall ended the call.
        this.activeCall = Optional.of(call);
        this.activeCallDropped = Optional.of(false);

        call.addListener(this.activeCallFinishedListener);

        final Call callRef = call;
        // Binding is asynchronous: the call reaches the service in onConnected, and the listener
        // removes itself so it runs only for the first connection.
        final ServiceHolder<CallOSDService> callOSDConnection = CallOSDService.bindToService(context);
        this.activeCallOSD = Optional.of(callOSDConnection);
        callOSDConnection.addListener(new ServiceHolder.ServiceListener<CallOSDService>() {
            @Override
            public void onConnected(CallOSDService binding) {
                binding.setCall(callRef);
                callOSDConnection.removeListener(this);
            }

            @Override
            public void onDisconnected(CallOSDService binding) {
                CodeStyle.noop(binding);
            }
        });
    }

    public void dropCall(Call call) {
        // Set before hangUp so an end reported during hangUp already counts as dropped and no
        // receiver-ended event is tracked.
        this.activeCallDropped = Optional.of(true);
        call.hangUp();
    }

    private void onActiveCallFinished(Call call) {
        this.activeCall = Optional.absent();
        // Calls not dropped by the user here were ended by the other side
        this.activeCallDropped.transform(new Function<Boolean, Void>() {
            @Override
            public Void apply(Boolean input) {
                // Example: after dropCall the flag is true and nothing is tracked; when the other
                // side hangs up it is still false and CALL_ENDED is tracked. An absent flag skips
                // the function entirely.
                if (!input) {
                    trackingSupport.track(MixPanel.Event.CALL_ENDED(MixPanel.Event.CallEnded.FROM_RECEIVER));
                }
                return GeneralUtils.nullVoid;
            }
        });
        this.activeCallDropped = Optional.absent();
        call.removeListener(this.activeCallFinishedListener);

        // The ServiceHolder is the connection passed to unbindService; clearing it lets the next
        // onActiveCall bind afresh.
        if (this.activeCallOSD.isPresent()) {
            this.context.unbindService(this.activeCallOSD.get());
            this.activeCallOSD = Optional.absent();
        }
        if (this.callFinishedSound.get() != null) {
            this.callFinishedSound.get().start();
        }

        trackingSupport.flushEvents();
    }

    /**
     * Stops the ringtone and removes the ringing-call listener, but only for the call that is
     * ringing; any other call is ignored.
     */
    public void onUserReactedOnCall(Call call) {
        if (this.ringingCall.equals(Optional.of(call))) {
            RingtonePlayer sound = (RingtonePlayer) this.ringtone.get();
            if (sound != null) {
                sound.stop();
            }
            this.ringingCall = Optional.absent();
            call.removeListener(this.ringingCallFinishedListener);
        }
    }

    /**
     * An unanswered call that ends gets the same cleanup as one the user reacted to.
     */
    private void onUserNotReactsOnCall(Call call) {
        onUserReactedOnCall(call);
    }

    private static RingtonePlayer loadRingtone(Context context) {
        // plays R.raw.ringtone
        RingtonePlayer ringtone = new RingtonePlayer(context, ringtoneVibrationPattern());
        ringtone.setLooping(true);
        return ringtone;
    }

    private static AnimationComposition loadCallFinishedSound() {
        return WiperApplication.getInstance().getSoundPool().createCallSound(R.raw.call_ended);
    }

    private static AnimationComposition loadDialingTone(Context context) {
        SoundPlayer dialingTone = new SoundPlayer(context, "dialing_long.mp3");
        dialingTone.setLooping(true);
        return dialingTone;
    }

    private static AnimationComposition loadCallEstablishedSound() {
        return WiperApplication.getInstance().getSoundPool().createCallSound(R.raw.connecting);
    }

    private static long[] ringtoneVibrationPattern() {
        return new long[]{0L, 200L, 100L, 200L, 100L, 600L, 100L};
    }

    public Optional<Call> getActiveCall() {
        return this.activeCall;
    }

    public Optional<Call> getDisplayedCall() {
        return this.displayedCall;
    }

    /**
     * Call.Listener hears onCallEnded when the call has finished and onCallStarted when it is
     * established (as the calls fire them).
     */
    private class ActiveCallFinishedListener implements Call.Listener {

        private ActiveCallFinishedListener() {
        }

        @Override
        public void onCallEnded(Call call) {
            CallNotificationsManager.this.onActiveCallFinished(call);
        }

        @Override
        public void onCallStarted(Call call) {
            if (CallNotificationsManager.this.callEstablishedSound.get() != null)
                CallNotificationsManager.this.callEstablishedSound.get().start();
        }

        @SuppressWarnings("RefusedBequest")
        @Override
        public void handleUpdate(Call updatedObject) {
            CodeStyle.noop(updatedObject);
        }
    }

    /**
     * Watches the controller's active-call list and starts active-call handling when calls appear
     * and none is tracked yet.
     */
    private class ActiveCallsObserver implements Observer<Calls.Active> {
        /**
         * Starts at 0, so the first update that contains calls counts as a change.
         */
        private int oldCallsSize;

        private ActiveCallsObserver() {
        }

        @Override
        public void handleUpdate(Calls.Active updatedObject) {
            int activeCallsSize = updatedObject.size();
            // Example: a size change from 0 to 1 starts handling that call; 1 to 2 while it is
            // active does nothing; 2 to 1 picks the remaining call only if onActiveCallFinished
            // has already cleared activeCall.
            if (activeCallsSize != this.oldCallsSize) {
                this.oldCallsSize = activeCallsSize;
                if ((activeCallsSize > 0) && (!CallNotificationsManager.this.activeCall.isPresent())) {
                    // Only the first call in iteration order is taken.
                    Call activeCall = updatedObject.iterator().next();

                    CallNotificationsManager.this.onActiveCall(activeCall);
                }
            }
        }
    }

    /**
     * Stops the dialing tone when the dialed call ends or leaves the Connecting state;
     * onStopDialing ignores whichever event comes second.
     */
    private class DialingCallFinishedListener implements Call.Listener {

        private DialingCallFinishedListener() {
        }

        @Override
        public void onCallEnded(Call call) {
            CallNotificationsManager.this.onStopDialing(call);
        }

        @SuppressWarnings("RefusedBequest")
        @Override
        public void onCallStarted(Call call) {
            CodeStyle.noop(call);
        }

        @SuppressWarnings("RefusedBequest")
        @Override
        public void handleUpdate(Call updatedObject) {
            // Any state other than Connecting, such as an answered call, ends the dialing tone.
            if (!Call.State.Connecting.equals(updatedObject.getState()))
                CallNotificationsManager.this.onStopDialing(updatedObject);
        }
    }

    /**
     * Stops the ringtone when an incoming call ends without the user reacting.
     */
    private class RingingCallFinishedListener implements Call.Listener {

        private RingingCallFinishedListener() {
        }

        @Override
        public void onCallEnded(Call call) {
            CallNotificationsManager.this.onUserNotReactsOnCall(call);
        }

        @SuppressWarnings("RefusedBequest")
        @Override
        public void onCallStarted(Call call) {
            CodeStyle.noop(call);
        }

        @SuppressWarnings("RefusedBequest")
        @Override
        public void handleUpdate(Call updatedObject) {
            CodeStyle.noop(updatedObject);
        }
    }
}
