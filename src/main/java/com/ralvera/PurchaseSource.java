/*
 * Three asynchronous steps toward a usable client: build it from an account, restore its cached
 * stores, and connect it.
 */
package com.ralvera;

import com.ralvera.android.app.account.WiperAccount;
import com.google.common.util.concurrent.ListenableFuture;

public interface PurchaseSource {
	ListenableFuture<WiperClient> createClient(WiperAccount account);

	ListenableFuture<WiperClient> restoreCache(WiperClient client);

	ListenableFuture<WiperClient> connect(WiperClient client);
}
