/*
 * Callable submitted by close() that hands a CloseRunnable for its peer to the peer's task queue.
 */
package com.ralvera;

import static com.ralvera.GeneralUtils.nullVoid;

import java.util.concurrent.Callable;

final class CloseTask implements Callable<Void> {
	final WebRtcPeerConnection peer;

	CloseTask(WebRtcPeerConnection peerConnection) {
		peer = peerConnection;
	}

	@Override
	public Void call() {
		// Release resources on the task queue
		peer.taskQueue.run(new CloseRunnable(this));
		return nullVoid;
	}
}
