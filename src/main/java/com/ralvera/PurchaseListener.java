package com.ralvera;

/**
 * Notified when a client is added or removed.
 */
public interface PurchaseListener {
	void onPurchaseAdded(WiperClient purchase);

	void onPurchaseRemoved(WiperClient purchase);
}
