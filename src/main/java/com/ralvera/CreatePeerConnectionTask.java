/*
 * Builds the native side of a peer: a new factory, then a peer connection from the call's ICE
 * servers with TCP candidates disabled, then local and remote media wrappers, and finally adds the
 * local stream to the connection.
 */
package com.ralvera;

import com.google.common.base.Optional;

import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.TcpCandidatePolicy;
import org.webrtc.PeerConnectionFactory;

final class CreatePeerConnectionTask extends ValueSupplier<PeerConnection> {
	final InitPeerTask taskParent;

	CreatePeerConnectionTask(InitPeerTask initTask) {
		taskParent = initTask;
	}

	@Override
	public PeerConnection compute() {
		WebRtcPeerConnection peer = taskParent.peer;
		peer.factory = new PeerConnectionFactory();

		PeerConnection.RTCConfiguration conf = new PeerConnection.RTCConfiguration(peer.config.iceServers);
		conf.tcpCandidatePolicy = TcpCandidatePolicy.DISABLED;

		peer.peerConnection = peer.factory.createPeerConnection(conf, peer.config.optionalConstraints, peer.peerObserver);

		peer.localMedia = Optional.of(new LocalMediaStream(peer.factory, peer.config, peer.executor));
		peer.remoteMedia = Optional.of(new RemoteMediaStream(peer.executor));
		// Must follow the localMedia assignment, because the stream is taken from it.
		peer.peerConnection.addStream(peer.localMedia.get().stream.get());
		return peer.peerConnection;
	}
}
