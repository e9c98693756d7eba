/*
 * Restarts a call after the XMPP connection comes back on a different network. Each update from
 * the JingleConnectionController reports whether a jingle manager is available. If the call is
 * InCall and the device's IP addresses differ from those captured at setup, the call enters
 * Reconnecting and a background task starts a new call to the same opponent. While Reconnecting,
 * setState ignores every state except CallFinished and InCall.
 */
package com.ralvera.calls.call;

import android.content.Context;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.ralvera.calls.jingle.JingleConnectionController;
import com.ralvera.calls.utils.Networking;
import com.ralvera.calls.webrtc.WebRtcSupplier;
import com.ralvera.client.calls.Call;
import com.ralvera.client.calls.Person;
import com.ralvera.utils.observers.Observer;

import java.net.InetAddress;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WiperReconnectingCall extends BasicWiperCall {

    private final JingleConnectionController jingleConnectionController;
    private final ReconnectCall reconnectCall = new ReconnectCall();
    private Set<InetAddress> ipAddresses;
    private ListenableFuture<?> reconnectCallTask;

    public WiperReconnectingCall(Context context, ListeningScheduledExecutorService backgroundExecutor, WebRtcSupplier webRtcSupplier, UUID callID, Person opponent, JingleConnectionController jingleConnectionController) {
        super(context, backgroundExecutor, webRtcSupplier, callID, opponent, jingleConnectionController.getJingleManager());

        this.jingleConnectionController = jingleConnectionController;
        this.jingleConnectionController.addObserver(new JingleConnectionObserver());
    }

    @Override
    protected void initializeStatefullCall(boolean initiator, boolean autoAnswer) {
        // Reads the controller's current jingle manager on each initialization, since it may
        // differ from the one passed to the constructor.
        setRtcJingleManager(jingleConnectionController.getJingleManager());
        // Snapshot of local addresses that handleXmppReconnect later compares against the current
        // ones.
        ipAddresses = Networking.getIPAddresses();

        if (autoAnswer) {
            // Entering Reconnecting before the superclass initializes makes the setState guard
            // block any intermediate state set there, letting only CallFinished or InCall through.
            setState(Call.State.Reconnecting);
        }

        super.initializeStatefullCall(initiator, autoAnswer);
    }

    protected void handleXmppReconnect(boolean newJingleManagerAvailable) {
        log.debug("XMPP reconnect precondition: old IP: {}, new IP: {},", ipAddresses, Networking.getIPAddresses());

        // All three conditions must hold: with a manager present and the call InCall, a changed
        // address set triggers a reconnect, while an unchanged set leaves the call running.
        if (newJingleManagerAvailable && this.getState() == Call.State.InCall && !isIPAddressSame(ipAddresses)) {
            log.debug("XMPP was restared, initiate delayed reconnect");

            if (reconnectCallTask != null) {
                // Interrupts an earlier reconnect task so only one recall is pending.
                reconnectCallTask.cancel(true);
            }

            audioManager.onCallReconnecting();
            setState(Call.State.Reconnecting);
            reconnectCallTask = getBackgroundExecutor().submit(reconnectCall);
        }
    }

    public static boolean isIPAddressSame(Set<InetAddress> oldIPs) {
        // Set equality ignores order; any added or lost address counts as a change.
        return oldIPs.equals(Networking.getIPAddresses());
    }

    @Override
    public void setState(Call.State state) {
        // while reconnecting, only finishing or resuming the call may change the state
        if (getState() == Call.State.Reconnecting) {
            if (state != Call.State.CallFinished && state != Call.State.InCall) {
                return;
            }
        }

        super.setState(state);
    }

    private class ReconnectCall implements Runnable {
        @Override
        public void run() {
            log.debug("xmpp/jingle recalling...");
            WiperReconnectingCall.this.startNewCall();
            WiperReconnectingCall.this.setOpponentJID(WiperReconnectingCall.this.getOpponentJID());
        }
    }

    public class JingleConnectionObserver implements Observer<JingleConnectionController> {
        @Override
        public void handleUpdate(JingleConnectionController updatedObject) {
            // A null jingle manager means no usable XMPP session yet, so no reconnect starts.
            WiperReconnectingCall.this.handleXmppReconnect(updatedObject.getJingleManager() != null);
        }
    }
}
