package com.ralvera;

import com.ralvera.core.protocol.sapog.SignalingMessage;

/**
 * The work a session does on the transitions of its CallFSM.
 */
public interface CallCallbacks {
    void onSessionStart();

    void createOffer();

    void onIncomingOffer(SignalingMessage offer);

    void sendOffer();

    void awaitUserAccept();

    void onRemoteSdp(String sdp);

    void sendAnswer();

    void onCallEstablished();

    void onRetryCounted();

    void onCloseRequested(CallStatus reason);
}
