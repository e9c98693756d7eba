package com.ralvera.calls.callFSM;

import static org.junit.Assert.assertEquals;

import com.ralvera.CallCallbacks;
import com.ralvera.CallContext;
import com.ralvera.CallStatus;
import com.ralvera.core.protocol.sapog.SignalingMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallFSMTest {
    private final List<String> steps = new ArrayList<>();
    private final CallFSM fsm = CallFSM.create(new CallCallbacks() {
        public void onSessionStart() { steps.add("start"); }
        public void createOffer() { steps.add("createOffer"); }
        public void onIncomingOffer(SignalingMessage offer) { steps.add("incomingOffer"); }
        public void sendOffer() { steps.add("sendOffer"); }
        public void awaitUserAccept() { steps.add("awaitAccept"); }
        public void onRemoteSdp(String sdp) { steps.add("remoteSdp " + sdp); }
        public void sendAnswer() { steps.add("sendAnswer"); }
        public void onCallEstablished() { steps.add("established"); }
        public void onRetryCounted() { steps.add("retry"); }
        public void onCloseRequested(CallStatus reason) { steps.add("close " + reason); }
    });

    private void fire(CallFSM.CallEvent event, String sdp, CallStatus reason) {
        CallContext context = new CallContext();
        context.sdp = sdp;
        context.dropReason = reason;
        fsm.fire(event, context);
    }

    @Test
    public void outgoingCallConnectsReconnectsAndDrops() {
        fire(CallFSM.CallEvent.CreatePeerConnection, null, null);
        fire(CallFSM.CallEvent.StartOutgoingCall, null, null);
        fire(CallFSM.CallEvent.IncomingCallAccepted, null, null);
        fire(CallFSM.CallEvent.OfferPrepared, null, null);
        assertEquals(CallFSM.CallState.WaitForRemoteAnswer, fsm.getCurrentState());
        fire(CallFSM.CallEvent.RemoteAnswerReceived, "answer", null);
        fire(CallFSM.CallEvent.ConnectionEstablished, null, null);
        fire(CallFSM.CallEvent.Disconnected, null, null);
        fire(CallFSM.CallEvent.ConnectionEstablished, null, null);
        fire(CallFSM.CallEvent.CallDropped, null, CallStatus.success);
        assertEquals(Arrays.asList("start", "createOffer", "sendOffer", "remoteSdp answer", "established", "retry", "established",
                "close success"), steps);
        assertEquals(CallFSM.CallState.Dropping, fsm.getCurrentState());
    }

    @Test
    public void incomingCallWaitsForTheUserAndCanBeDeclined() {
        fire(CallFSM.CallEvent.CreatePeerConnection, null, null);
        fire(CallFSM.CallEvent.RemoteOfferReceived, null, null);
        fire(CallFSM.CallEvent.AnswerPrepared, null, null);
        fire(CallFSM.CallEvent.ConnectionEstablished, null, null);
        assertEquals(CallFSM.CallState.WaitForUserAccept, fsm.getCurrentState());
        fire(CallFSM.CallEvent.CallDropped, null, CallStatus.decline);
        assertEquals(Arrays.asList("start", "incomingOffer", "awaitAccept", "close decline"), steps);
    }
}
