package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;

/**
 * On any failure, first removes the stored account and then fails with the original error.
 */
public final class ClientFallback implements FutureFallback<WiperClient> {
	final ClientHandle clientHandle;

	public ClientFallback( ClientHandle clientHandle){
		this.clientHandle = clientHandle;
	}

	@Override
	public ListenableFuture<WiperClient> create(final Throwable excp){
		return Futures.transformAsync(PurchaseResult.getClientSlot().removeAccount2(), new AsyncFunction<Void, WiperClient>() {
			@Override
			public ListenableFuture<WiperClient> apply(Void input){
				return Futures.immediateFailedFuture(excp);
			}
		});
	}
}
