/*
 * Tears down a peer's WebRTC state when run: the media wrappers first, then the native connection,
 * the local audio and video sources, and the factory, and last any pending SDP futures. Each step
 * checks that its object is present before disposing it and then clears the field, so later steps
 * and a repeated run skip what is already gone. At the end deferLocalDescription is true again, as
 * on a fresh peer.
 */
package com.ralvera;

import com.google.common.base.Optional;

final class CloseRunnable implements Runnable {
	final CloseTask closeTask;

	CloseRunnable(CloseTask closeTask) {
		this.closeTask = closeTask;
	}

	@Override
	public void run() {
		WebRtcPeerConnection peer = closeTask.peer;
		if (peer.localMedia.isPresent()) {
			peer.localMedia.get().dispose();
		}
		if (peer.remoteMedia.isPresent()) {
			peer.remoteMedia.get().dispose();
			peer.remoteMedia = Optional.absent();
		}

		// Close and dispose engines and related resources
		WebRtcPeerConnection.log.info("peerConnection closing ...");
		if (peer.peerConnection != null) {
			peer.peerConnection.dispose();
			peer.peerConnection = null;
		}
		if (peer.localMedia.isPresent()) {
			LocalMediaStream media = peer.localMedia.get();
			if (media.videoSource.isPresent()) {
				media.videoSource.get().dispose();
				media.videoSource = Optional.absent();
			}
			if (media.audioSource.isPresent()) {
				media.audioSource.get().dispose();
				media.audioSource = Optional.absent();
			}
			peer.localMedia = Optional.absent();
		}
		WebRtcPeerConnection.log.info("peerConnection factory closing ...");
		if (peer.factory != null) {
			peer.factory.dispose();
			peer.factory = null;
		}
		WebRtcPeerConnection.log.info("peerConnection factory closed");

		// Set defaults
		if (peer.createSdpFuture != null) {
			peer.createSdpFuture.cancel(true);
			peer.createSdpFuture = null;
		}
		if (peer.setRemoteFuture != null) {
			peer.setRemoteFuture.cancel(true);
			peer.setRemoteFuture = null;
		}
		peer.deferLocalDescription = true;
	}
}
