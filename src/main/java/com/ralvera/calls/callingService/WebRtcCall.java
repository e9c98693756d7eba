/*
 * Adapts JingleCallingService to the client's Call abstraction for one call with one peer,
 * addressed by destinationJID. updateCallingState translates service states into Call states and
 * drives two tasks on the background executor: a 30-second establishment timeout that ends the
 * call, and a once-per-second refresher for the running duration. Dropping and the timeout both
 * end the call through one CallTerminator, whose reason is set just before it is scheduled. State
 * and quality changes call notifyChanged on the callback executor, while duration ticks call it
 * directly from the background executor.
 */
package com.ralvera.calls.callingService;

import com.ralvera.client.WiperClientContext;
import com.ralvera.client.calls.AbstractCall;
import com.ralvera.client.calls.Call;
import com.ralvera.client.calls.Person;
import com.ralvera.utils.CodeStyle;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.Reason;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.StopWatch;

public class WebRtcCall extends AbstractCall {
    /**
     * Milliseconds from startCallEstablishmentTimer until the call is ended with TIMEOUT, unless
     * inCall arrives first.
     */
    private static final int CALL_ESTABLISHMENT_TIMEOUT = 30000;
    
    private String destinationJID;
    private final WiperClientContext context;
    /**
     * Started only on inCall, so getTime reports 0 for a call that never connected.
     */
    private final StopWatch callDurationTimer = new StopWatch();
    private final CallDurationRefresher callDurationRefresher = new CallDurationRefresher();
    private ScheduledFuture<?> durationPicker;
    /**
     * Shared by drop and the establishment timeout; its reason is set immediately before each
     * scheduling.
     */
    private final CallTerminator callTerminateTask = new CallTerminator();
    private ScheduledFuture<?> callEstablishmentTimer;
    /**
     * Both incoming and outgoing calls start as WaitingForAnswer.
     */
    private Call.State callingState = Call.State.WaitingForAnswer;
    private final JingleCallingService callingService;
    private Call.Quality quality = Call.Quality.GOOD;
    private final NotifyCaller notifyCaller = new NotifyCaller();

    public WebRtcCall(boolean incoming, Person opponent,
            JingleCallingService callingService,
            WiperClientContext context,
            String destinationJID) {
        super(incoming, opponent);

        this.destinationJID = destinationJID;
        this.callingService = Validate.notNull(callingService);
        this.context = Validate.notNull(context);
    }

    public void setDestinationJID(String destinationJID) {
        this.destinationJID = destinationJID;
    }

    @Override
    public boolean isMuted() {
        return callingService.isMuted();
    }

    @Override
    public void setMuted(boolean muted) {
        callingService.toggleMute(!muted);
        notifyChanged();
    }

    @Override
    public void answer() {
        callingService.acceptCall(destinationJID);
    }

    @Override
    public void reject() {
        callingService.rejectCall(destinationJID, Reason.DECLINE);
    }

    /**
     * Sends CANCEL while still waiting for an answer and SUCCESS otherwise, ending the signalling
     * on the background executor; callFinished runs immediately, even when destinationJID is
     * empty.
     */
    @Override
    public void drop() {
        if(StringUtils.isNotEmpty(destinationJID)) {
            if (Call.State.WaitingForAnswer.equals(callingState)) {
                callTerminateTask.setReason(Reason.CANCEL);
            } else {
                callTerminateTask.setReason(Reason.SUCCESS);
            }

            context.getBackgroundExecutor().execute(callTerminateTask);
        }
        callFinished();
    }

    /**
     * Cancels both timers, reports the finish, stops ringback and moves to CallFinished; the last
     * step notifies only if the state actually changes.
     */
    public void callFinished() {
        stopCallEstablishmentTimer();
        stopCallDurationTimer();
        notifyFinished();
        callingService.stopRBT();
        setCallingState(Call.State.CallFinished);
    }

    @Override
    public long getTime() {
        return callDurationTimer.getTime();
    }

    @Override
    public Call.State getState() {
        return callingState;
    }

    @Override
    public Call.Quality getQuality() {
        return quality;
    }

    @Override
    public void setLoud(boolean turnLoud) {
        callingService.toggleSpeaker(turnLoud);
        notifyChanged();
    }

    @Override
    public boolean isLoud() {
        return callingService.isLoud();
    }

    public void startCallEstablishmentTimer() {
        callTerminateTask.setReason(Reason.TIMEOUT);
        // TIMEOUT is set before scheduling, so the delayed run ends the call with that reason, for
        // example 30000 ms after calling with no inCall in between.
        callEstablishmentTimer = context.getBackgroundExecutor().schedule(callTerminateTask, CALL_ESTABLISHMENT_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    public void stopCallEstablishmentTimer() {
        if(callEstablishmentTimer != null) {
            callEstablishmentTimer.cancel(true);
            callEstablishmentTimer = null;
        }
    }

    private void startCallDurationTimer() {
        callDurationTimer.start();
        // Ticks start at once (delay 0) and repeat every second, each calling notifyChanged so the
        // displayed time refreshes.
        durationPicker = context.getBackgroundExecutor().scheduleAtFixedRate(callDurationRefresher, 0, 1, TimeUnit.SECONDS);
    }

    private void stopCallDurationTimer() {
        try {
            // StopWatch.stop throws IllegalStateException when the watch was never started, as for
            // a call dropped before inCall, and that case is ignored.
            callDurationTimer.stop();
        } catch (IllegalStateException e) {
            CodeStyle.noop();
        }
        if(durationPicker != null) {
            durationPicker.cancel(true);
            durationPicker = null;
        }
    }

    public String getDestinationJID() {
        return destinationJID;
    }

    private void triggerTimeListeners() {
        notifyChanged();
    }

    private void triggerNotifyChanged() {
        context.getCallbackExecutor().execute(notifyCaller);
    }

    /**
     * calling arms the timeout, incoming only waits, and inCall swaps the timeout for the duration
     * clock; ready and idle change nothing here.
     */
    public void updateCallingState(CallingState state) {
        switch (state) {
            case calling:  // start counting downwards
                startCallEstablishmentTimer();
                setCallingState(Call.State.WaitingForAnswer);
                break;
            case incoming:
                setCallingState(Call.State.WaitingForAnswer);
                break;
            case inCall: // start counting up
                stopCallEstablishmentTimer();
                startCallDurationTimer();
                notifyEstablished();
                setCallingState(Call.State.InCall);
                break;
            default:
                // do nothing
        }
    }

    private void setCallingState(Call.State newState) {
        // Notifies only on a real change, so repeating a state sends nothing.
        if (!newState.equals(callingState)) {
            callingState = newState;
            triggerNotifyChanged();
        }
    }

    public void setQuality(Call.Quality newQuality) {
        if (!newQuality.equals(quality)) {
            quality = newQuality;
            triggerNotifyChanged();
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects the constructor arguments and passes them to the constructor unchecked; the
     * constructor then throws if the service or the context is null.
     */
    public static class Builder {
        private boolean incoming;
        private Person opponent;
        private JingleCallingService callingService;
        private WiperClientContext context;
        private String destinationJID;

        Builder() {
        }

        public Builder setIncoming(boolean incoming) {
            this.incoming = incoming;
            return this;
        }

        public Builder setOpponent(Person opponent) {
            this.opponent = opponent;
            return this;
        }

        public Builder setCallingService(JingleCallingService callingService) {
            this.callingService = callingService;
            return this;
        }

        public Builder setContext(WiperClientContext context) {
            this.context = context;
            return this;
        }

        public Builder setDestinationJID(String destinationJID) {
            this.destinationJID = destinationJID;
            return this;
        }

        public WebRtcCall build() {
            return new WebRtcCall(incoming, opponent, callingService, context, destinationJID);
        }

        @Override
        public String toString() {
            return "WebRtcCall.Builder(incoming=" + incoming + ", opponent=" + opponent + ", callingService="
                    + callingService + ", context=" + context + ", destinationJID=" + destinationJID + ")";
        }
    }

    private class CallDurationRefresher implements Runnable {
        @Override
        public void run() {
            triggerTimeListeners();
        }
    }

    /**
     * Always sends a remote terminate to destinationJID with the reason set last, both read when
     * the task runs.
     */
    private class CallTerminator implements Runnable {
        private Reason reason;

        @Override
        public void run() {
            callingService.endCall(destinationJID, reason, true);
        }

        public void setReason(Reason reason) {
            this.reason = reason;
        }
    }

    /**
     * Lets state and quality changes call notifyChanged on the callback executor.
     */
    private class NotifyCaller implements Runnable {

        @Override
        public void run() {
            notifyChanged();
        }
    }
}
