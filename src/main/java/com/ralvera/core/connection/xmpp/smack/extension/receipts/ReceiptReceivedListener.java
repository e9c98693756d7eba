/*
 * Callback for a received receipt, given the sender, the recipient and the receipt id.
 */
package com.ralvera.core.connection.xmpp.smack.extension.receipts;

public interface ReceiptReceivedListener {
	void onReceiptReceived(String fromJid, String toJid, String receiptId);
}
