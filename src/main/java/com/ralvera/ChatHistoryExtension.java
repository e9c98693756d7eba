package com.ralvera;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * The server-side id of a chat message, carried as &lt;chat-history xmlns='jabber:info:unison' id='...'/&gt;.
 */
public final class ChatHistoryExtension implements ExtensionElement {
    public static final String ELEMENT = "chat-history";
    public static final String NAMESPACE = "jabber:info:unison";

    public final String id;

    public ChatHistoryExtension(String id) {
        this.id = id;
    }

    public static String getChatHistoryId(Message message) {
        ChatHistoryExtension extension = message.getExtension(ELEMENT, NAMESPACE);
        return extension == null ? null : extension.id;
    }

    public static void setChatHistoryId(Message message, String id) {
        message.removeExtension(ELEMENT, NAMESPACE);
        if (id != null) {
            message.addExtension(new ChatHistoryExtension(id));
        }
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        return new XmlStringBuilder(this).attribute("id", id).closeEmptyElement();
    }

    public static final class Provider extends ExtensionElementProvider<ChatHistoryExtension> {
        @Override
        public ChatHistoryExtension parse(XmlPullParser parser, int initialDepth) {
            return new ChatHistoryExtension(parser.getAttributeValue(null, "id"));
        }
    }
}
