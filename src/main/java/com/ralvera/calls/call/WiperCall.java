/*
 * Extends the client Call contract with what a Jingle/WebRTC call needs: starting a call or
 * listening for one, dropping with a reason, tracking the opponent JID and session id, adding ICE
 * servers, and applying a remote offer, answer or drop.
 */
package com.ralvera.calls.call;

import com.google.common.base.Optional;
import com.ralvera.calls.controller.IceServersProvider;
import com.ralvera.calls.jingle.RtcJingle;
import com.ralvera.client.calls.Call;
import com.ralvera.client.calls.DropReason;

import java.util.UUID;

public interface WiperCall extends Call {

    StatefulCall getCall();

    @Override
    void reject();

    void drop(DropReason reason);

    @Override
    void drop();

    void startNewCall();

    void listenNewCall(boolean autoAnswerWithOffer);

    void playBusyTone();

    String getOpponentJID();

    void setOpponentJID(String opponentJID);

    @Override
    State getState();

    @Override
    UUID getCallID();

    @Override
    void addListener(Listener listener);

    @Override
    void removeListener(Listener listener);

    void addIceServers(Iterable<IceServersProvider.IceServer> iceServers);

    void receiveRemoteOffer(RtcJingle jingle);

    void receiveRemoteAnswer(RtcJingle jingle);

    void remoteDrop(RtcJingle jingle);

    Optional<String> getSid();
}
