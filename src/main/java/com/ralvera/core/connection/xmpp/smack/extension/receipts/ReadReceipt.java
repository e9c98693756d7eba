/*
 * Follows the same pattern as the delivery receipt but for the "read" element: the subclass
 * supplies only the element name and a Provider that builds a ReadReceipt from the id.
 */
package com.ralvera.core.connection.xmpp.smack.extension.receipts;

public class ReadReceipt extends ReceiptExtension {
	public static final String ELEMENT = "read";

	public ReadReceipt(final String id) {
		super(id);
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	public static class Provider extends ReceiptExtension.Provider<ReadReceipt> {
		@Override
		protected ReadReceipt createExtension(final String id) {
			return new ReadReceipt(id);
		}
	}
}
