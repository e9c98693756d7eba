/*
 * Callable submitted by initiate() that hands a CreatePeerConnectionTask for its peer to the
 * peer's task queue.
 */
package com.ralvera;

import static com.ralvera.GeneralUtils.nullVoid;

import java.util.concurrent.Callable;

final class InitPeerTask implements Callable<Void> {
	final WebRtcPeerConnection peer;

	InitPeerTask(WebRtcPeerConnection peer) {
		this.peer = peer;
	}

	@Override
	public Void call() {
		peer.taskQueue.call(new CreatePeerConnectionTask(this));
		return nullVoid;
	}
}
