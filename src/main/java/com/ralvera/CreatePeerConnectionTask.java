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
		WebRtcPeerConnection queue = taskParent.peer;
		queue.factory = new PeerConnectionFactory();

		PeerConnection.RTCConfiguration conf = new PeerConnection.RTCConfiguration(queue.config.iceServers);
		// TCP candidates are disabled, so only non-TCP candidates are gathered.
		conf.tcpCandidatePolicy = TcpCandidatePolicy.DISABLED;

		// peerObserver receives the connection's callbacks, and onAddStream needs remoteMedia,
		// which is set right after.
		queue.peerConnection = queue.factory.createPeerConnection(conf, queue.config.optionalConstraints, queue.peerObserver);

		queue.localMedia = Optional.of(new LocalMediaStream(queue.factory, queue.config, queue.executor));
		queue.remoteMedia = Optional.of(new RemoteMediaStream(queue.executor));
		// Local media must be built before its stream can be added to the connection.
		queue.peerConnection.addStream(queue.localMedia.get().stream.get());
		return queue.peerConnection;
	}
}
