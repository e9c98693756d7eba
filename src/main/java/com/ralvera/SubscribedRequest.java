/*
 * Sends one subscribed presence from the connected user to a JID. The JID is passed through
 * JidUtils.checkValidJid at construction.
 */
package com.ralvera;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

public final class SubscribedRequest extends SingleStanzaRequest {
	private final String JID;

	public SubscribedRequest(String JID) {
		this.JID = JidUtils.checkValidJid(JID);
	}

	@Override
	protected Stanza getStanza(XMPPConnection connection) {
		Presence pr = new Presence(Presence.Type.subscribed);
		pr.setTo(JID);
		pr.setFrom(connection.getUser( ));
		return pr;
	}

}
