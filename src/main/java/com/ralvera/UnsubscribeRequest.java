/*
 * Sends an unsubscribe presence to a JID, then an IQ removing that JID from the connected user's
 * roster, in list order. No replies are awaited.
 */
package com.ralvera;

import com.google.common.collect.ImmutableList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Stanza;

public final class UnsubscribeRequest extends MultiStanzaRequest {
	private final String JID;

	public UnsubscribeRequest(String JID) {
		this.JID = JidUtils.checkValidJid(JID);
	}

	@Override
	protected Iterable<Stanza> getStanzas(XMPPConnection connection) {
		return ImmutableList.of(
				StanzaFactory.unsubscribe(JID, connection),
				StanzaFactory.removeRosterItem(JID, connection)
		);
	}

}
