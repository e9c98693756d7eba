/*
 * A receipt in urn:xmpp:receipts whose element is "received", with a provider that builds a
 * ReceivedReceipt from the parsed element's id attribute.
 */
package com.ralvera;

public final class ReceivedReceipt extends ReceiptExtension {

    public ReceivedReceipt(final String id) {
        super(id);
    }

    @Override
    public final String getElementName() {
        return "received";
    }



    public static final class ReceivedReceiptProvider extends ReceiptExtensionProvider {
        @Override
        protected final ReceiptExtension create(final String id) {
            return new ReceivedReceipt(id);
        }
    }

}
