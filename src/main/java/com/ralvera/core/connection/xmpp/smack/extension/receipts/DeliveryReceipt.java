/*
 * Names the receipt element "received" in the urn:xmpp:receipts namespace; its Provider turns a
 * parsed id into a DeliveryReceipt, while ReceiptExtension supplies the XML form and id handling.
 */
package com.ralvera.core.connection.xmpp.smack.extension.receipts;

public class DeliveryReceipt extends ReceiptExtension {
	public static final String ELEMENT = "received";

	public DeliveryReceipt(final String id) {
		super(id);
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	public static class Provider extends ReceiptExtension.Provider<DeliveryReceipt> {
		@Override
		protected DeliveryReceipt createExtension(final String id) {
			return new DeliveryReceipt(id);
		}
	}
}
