/*
 * A receipt in urn:xmpp:receipts whose element is "read", with a provider that turns a parsed read
 * element's id into a ReadReceipt.
 */
package com.ralvera;

public final class ReadReceipt extends ReceiptExtension {

    public ReadReceipt(final String id) {
        super(id);
    }

    @Override
    public final String getElementName() {
        return "read";
    }



    public static final class ReadReceiptProvider extends ReceiptExtensionProvider {
        @Override
        protected final ReceiptExtension create(final String id) {
            return new ReadReceipt(id);
        }
    }
}
