package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Functions;
import com.ralvera.android.app.WiperApplication;

public final class PurchaseSourceImpl implements PurchaseSource {

	@Override
	public ListenableFuture<WiperClient> restore(final WiperAccount account){
		// Must be called on the UI thread; the client is then built on the application executor.
		ThreadAssertions.assertOnUiThread();

		WiperApplication app = WiperApplication.getInstance();
		return app.executor.submit(ValueSuppliers.bindFirst(new ClientFactory(WiperApplication.getInstance()), account));
	}

	@Override
	public ListenableFuture<WiperClient> refresh(final WiperClient client){
		WiperClient2 service = client.wiperClient2;
		// Finishes with the same client after the facade has initialized.
		return Futures.transform(service.getFacade().initialize(), Functions.constant(client));
	}

	@Override
	public ListenableFuture<WiperClient> reload(final WiperClient client){
		return Futures.transform(client.reconnect(), Functions.constant(client));
	}
}
