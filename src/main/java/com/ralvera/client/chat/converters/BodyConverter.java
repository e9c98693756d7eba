/*
 * Moves message text into and out of the XHTML-IM extension. Outbound text is wrapped in a
 * namespaced body element, and inbound only the first body is returned as a string.
 */
package com.ralvera.client.chat.converters;

import java.util.Iterator;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.xhtmlim.packet.XHTMLExtension;

public class BodyConverter {

    public BodyConverter() {
    }
    
    public XHTMLExtension toPacketExtension(String text) {
        XHTMLExtension xhTML = new XHTMLExtension();
        // The text is concatenated without escaping, so it has to be valid XHTML content already.
        xhTML.addBody("<body xmlns='http://www.w3.org/1999/xhtml'>" + text + "</body>");
        return xhTML;
    }

    public String fromPacketExtension(Packet packet) {
        String body = "";

        try {
            XHTMLExtension ext = (XHTMLExtension) packet.getExtension("html", "http://jabber.org/protocol/xhtml-im");

            if (ext == null) {
                body = "";
            } else {
                Iterator<CharSequence> bodies = ext.getBodies().iterator();

                // A missing extension, no bodies or a mismatched class each give an empty string.
                body = bodies.hasNext() ? bodies.next().toString() : "";
            }
        } catch (ClassCastException e) {/*ignored*/}
        
        return body;
    }
    
}
