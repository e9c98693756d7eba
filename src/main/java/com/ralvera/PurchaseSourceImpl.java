/*
 * Implements the client steps with futures. createClient must be called on the UI thread and
 * builds the client with a WiperClientFactory on the application executor; restoreCache and
 * connect each pass the same client through once store initialization or the connection completes.
 */
package com.ralvera;

import com.ralvera.android.app.account.WiperAccount;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Functions;
import com.ralvera.android.app.WiperApplication;

import java.util.concurrent.Callable;

public final class PurchaseSourceImpl implements PurchaseSource {

	@Override
	public ListenableFuture<WiperClient> createClient(final WiperAccount account){
		// Fails fast off the UI thread, before any work is submitted.
		UiThreadAssertions.assertOnUiThread();

		WiperApplication app = WiperApplication.getInstance();
		final WiperClientFactory factory = new WiperClientFactory(app);
		return app.executor.submit(new Callable<WiperClient>() {
			@Override
			public WiperClient call() {
				return factory.apply(account);
			}
		});
	}

	@Override
	public ListenableFuture<WiperClient> restoreCache(final WiperClient client){
		// Finishes with the same client after its stores have been restored.
		return Futures.transform(client.api.getClientStore().initialize(), Functions.constant(client));
	}

	@Override
	public ListenableFuture<WiperClient> connect(final WiperClient client){
		// A failed connect fails the returned future; otherwise it yields the client passed in.
		return Futures.transform(client.connect(), Functions.constant(client));
	}
}
