/*
 * Holds the inputs for building one peer connection. These are whether this side initiates, which
 * picks offer or answer, the ICE servers keyed by URI, and fixed constraints that ask to receive
 * audio but not video.
 */
package com.ralvera.calls.webrtc;

import com.ralvera.calls.controller.IceServersProvider;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;

public class WebRtcSignalingParameters {
	private final boolean initiator;
	/**
	 * getIceServers returns this list itself, so changes made by a caller alter these parameters.
	 */
	private final List<PeerConnection.IceServer> iceServers = new ArrayList<>();
	private final MediaConstraints mediaConstraints;

	public WebRtcSignalingParameters(boolean initiator) {
		this.initiator = initiator;
		mediaConstraints = createMediaConstraints();
	}

	private MediaConstraints createMediaConstraints() {
		MediaConstraints mediaConstraints = new MediaConstraints();
		mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
		mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
		return mediaConstraints;
	}

	/**
	 * An entry with the same URI string is replaced. Adding "stun:a" twice leaves one entry with
	 * the later credentials, moved to the end of the list.
	 */
	public void addIceServer(IceServersProvider.IceServer newIceServer) {
		PeerConnection.IceServer iceServer = getIceServer(newIceServer.getServerURI().toString());
		if (iceServer != null) {
			iceServers.remove(iceServer);
		}
		iceServers.add(transformIceServer(newIceServer));
	}

	private PeerConnection.IceServer transformIceServer(IceServersProvider.IceServer iceServer) {
		// The IceServer's credentials must be non-null, since both the username and the password
		// are read from them.
		return new PeerConnection.IceServer(iceServer.getServerURI().toString(),
				iceServer.getCredentials().getUsername(), iceServer.getCredentials().getPassword());
	}

	private PeerConnection.IceServer getIceServer(String iceServerUri) {
		for (PeerConnection.IceServer existingIceServer : iceServers) {
			// URIs are compared as exact strings, so differences in case or form count as distinct
			// servers.
			if (existingIceServer.uri.equals(iceServerUri)) {
				return existingIceServer;
			}
		}
		return null;
	}

	public List<PeerConnection.IceServer> getIceServers() {
		return iceServers;
	}

	public MediaConstraints getMediaConstraints() {
		return mediaConstraints;
	}

	public boolean isInitiator() {
		return initiator;
	}
}
