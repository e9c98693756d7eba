/*
 * Contract for a WebRTC call: starting it from parameters or an incoming initiate message, feeding
 * it signaling, and attaching or detaching local and remote video renderers. The three constant
 * functions pull the id, state and peer id from a call, for use with Guava transforms and filters.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.ralvera.client.calls.Call;
import com.ralvera.core.protocol.sapog.SignalingMessage;

import javax.annotation.Nonnull;

import org.webrtc.VideoRenderer;

public interface WebRtcCall extends Call {

    public static final Function<WebRtcCall, String> CALL_ID = new Function<WebRtcCall, String>() {

        @Override
        public String apply(@Nonnull WebRtcCall call) {
            return call.getId();
        }

    };

    public static final Function<WebRtcCall, State> STATE = new Function<WebRtcCall, State>() {

        @Override
        public State apply(@Nonnull WebRtcCall call) {
            return call.getState();
        }

    };

    public static final Function<WebRtcCall, AccountId> PEER_ID = new Function<WebRtcCall, AccountId>() {

        @Override
        public AccountId apply(@Nonnull WebRtcCall call) {
            return call.getPeerId();
        }

    };

    /**
     * Optional form of the id, separate from getId, which CALL_ID uses.
     */
    public Optional<String> findCallId();

    public void removeLocalRenderer(VideoRenderer local);

    public void removeRemoteRenderer(VideoRenderer remote);

    public void start(CallParameters parameters);

    /**
     * The initiate message is optional here, while startFromMessage takes a raw message directly.
     */
    public void startWith(CallParameters parameters, Optional<SignalingMessage> initiate);

    public void startFromMessage(CallParameters parameters, SignalingMessage raw);

    public void onSignalingMessage(SignalingMessage message);

    public void addLocalRenderer(VideoRenderer renderer);

    public void createSession(boolean incoming);

    public AccountId getPeerId();

    public void addRemoteRenderer(VideoRenderer renderer);

    public void createOutgoingSession();

}
