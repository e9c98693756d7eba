/*
 * Asynchronous restore and persist of stored state, each reported through a future.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;

public interface Syncable {
	public ListenableFuture<Void> restore();
	public ListenableFuture<Void> persist();
}
