/*
 * Callback pair notified with the client on login and on logout.
 */
package com.ralvera;

public interface PurchaseListener {
	void onLoggedIn(WiperClient client);

	void onLoggedOut(WiperClient client);
}
