/*
 * A marker extension with no data, written as an empty "whisper" element in jabber:info:unison.
 * toXML always emits the same self-closing element.
 */
package com.ralvera.core.connection.xmpp.smack.extension.unison;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;

public class UnisonWhisper implements PacketExtension {

    public static final String ELEMENT = "whisper";
    public static final String NAMESPACE = "jabber:info:unison";

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        return "<" + ELEMENT + " xmlns='" + NAMESPACE + "' />";
    }

    public static class Provider extends ExtensionElementProvider<UnisonWhisper> {

        private static final Logger log = LoggerFactory.getLogger(Provider.class);

        @Override
        public UnisonWhisper parse(XmlPullParser parser, int initialDepth) {
            return new UnisonWhisper();
        }
    }
}
