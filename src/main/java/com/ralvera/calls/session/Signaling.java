/*
 * Declares the operations a WebRTC call session uses for signaling: starting outgoing or incoming
 * sessions, sending offers, answers, ICE candidates and termination, and handling the remote
 * answer.
 */
package com.ralvera.calls.session;

import com.google.common.base.Optional;
import com.ralvera.CallOpponent;
import com.ralvera.CallStatus;
import com.ralvera.core.protocol.sapog.SignalingMessage;

import org.webrtc.IceCandidate;

/**
 * WebRTC call signaling interface
 */
public interface Signaling
{
    /**
     * Lists the two wire formats a signaling implementation can use.
     */
    enum Transport
    {
        JSON,
        Jingle
    }

    Optional<String> getCallId();

    void startOutgoingSession(CallOpponent opponent, String sid);

    void sendTerminate(CallStatus callStatus);

    void startIncomingSession(SignalingMessage message);

    void sendOffer(String sdp, boolean videoEnabled);

    void sendIceCandidate(IceCandidate candidate);

    void setLocalVideo(boolean videoEnabled);

    void close();

    void onRemoteAnswer(SignalingMessage message);

    void sendAnswer(String sdp, boolean videoEnabled);
}
