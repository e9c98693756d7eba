/*
 * Sends one subscribe presence from the connected user to a JID. The JID is passed through
 * JidUtils.checkValidJid when the request is constructed.
 */
package com.ralvera;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

@SuppressWarnings("WeakerAccess")
public final class SubscribeRequest extends SingleStanzaRequest {
    private final String JID;

    public SubscribeRequest(String JID) {
        this.JID = JidUtils.checkValidJid(JID);
    }

    @Override
    protected Stanza getStanza(XMPPConnection connection) {
        Presence pr = new Presence(Presence.Type.subscribe);
        pr.setTo(JID);
        pr.setFrom(connection.getUser( ));
        return pr;
    }

}
