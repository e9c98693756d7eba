/*
 * An AsyncFunction step for starting a WiperClient2; it completes when the client's store
 * directory cleanup completes.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.AsyncFunction;

public final class WiperClientStarter implements AsyncFunction<Void, Void> {
	final WiperClient2 client;

	public WiperClientStarter(WiperClient2 client) {
		this.client = client;
	}

	/**
	 * Starting only runs client.cleanupStoreDirectories; the input is ignored.
	 */
	@Override public final ListenableFuture<Void> apply(Void input) {
		return client.cleanupStoreDirectories();
	}
}
