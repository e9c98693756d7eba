/*
 * Contract for a WebRTC audio client: it builds a peer connection from signaling parameters,
 * produces the local SDP and applies the remote one asynchronously, then closes, while observers
 * follow the ICE connection state.
 */
package com.ralvera.calls.webrtc;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.utils.observers.Observable;

import lombok.Data;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public interface WebRtcClient extends Observable<WebRtcClient.ConnectionState> {
	
	PeerConnection createPeerConnection(WebRtcSignalingParameters signalingParameters);
	
	ListenableFuture<Boolean> setRemoteDescription(String description, String type);
	
	WebRtcMediaStream getLocalMediaStream();
	
	ListenableFuture<SessionDescription> createLocalSDP();
	
	void closePeerConnection();
	
	@Data
	public class ConnectionState {
		private PeerConnection.IceConnectionState state;
	}
}
