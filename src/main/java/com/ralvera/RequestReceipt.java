package com.ralvera;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Asks the recipient for a delivery receipt: the empty "request" element in urn:xmpp:receipts.
 */
public final class RequestReceipt implements ExtensionElement {

    @Override
    public String getElementName() {
        return "request";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:receipts";
    }

    @Override
    public CharSequence toXML() {
        return "<" + getElementName() + " xmlns='" + getNamespace() + "'/>";
    }

    public static final class RequestReceiptProvider extends ExtensionElementProvider<RequestReceipt> {
        @Override
        public RequestReceipt parse(XmlPullParser parser, int initialDepth) {
            return new RequestReceipt();
        }
    }
}
