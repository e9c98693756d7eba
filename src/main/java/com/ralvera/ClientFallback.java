/*
 * Fallback for a failed client future: it first removes the current account from the shared
 * account slot and, once that removal completes, fails again with the original throwable, so
 * callers still see the first error while no stored account remains.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

public final class ClientFallback implements AsyncFunction<Throwable, WiperClient> {
	final ClientHandle clientHandle;

	public ClientFallback( ClientHandle clientHandle){
		this.clientHandle = clientHandle;
	}

	@Override
	public ListenableFuture<WiperClient> apply(final Throwable excp){
		return Futures.transformAsync(PurchaseResult.getAccountSlot().removeCurrentAccount(), new AsyncFunction<Object, WiperClient>() {
			@Override
			public ListenableFuture<WiperClient> apply(Object removed){
				// The removal's result is ignored; if the removal itself fails, transformAsync
				// propagates that failure instead of excp.
				return Futures.immediateFailedFuture(excp);
			}
		}, MoreExecutors.directExecutor());
	}
}
