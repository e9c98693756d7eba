package com.ralvera;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Sends single XMPP message stanza, with the sender set to the connection's user.
 */
public final class XmppMessageStanza extends SingleStanzaRequest {
    private final Message message;

    public XmppMessageStanza(Message message) {
        this.message = message;
    }

    /**
     * The sender is set to the connection's user each time, replacing any earlier sender on the
     * same message object.
     */
    @Override protected final Stanza getStanza(XMPPConnection connection) {
        message.setFrom(connection.getUser());
        return message;
    }
}
