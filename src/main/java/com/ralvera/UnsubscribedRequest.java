/*
 * Sends an unsubscribed presence to a JID, then an IQ dropping that JID from the connected user's
 * roster; both go out in that order and no reply is awaited.
 */
package com.ralvera;

import com.google.common.collect.ImmutableList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Stanza;

@SuppressWarnings("WeakerAccess")
public final class UnsubscribedRequest extends MultiStanzaRequest {
	private final String JID;

	public UnsubscribedRequest(String JID) {
		this.JID = JidUtils.checkValidJid(JID);
	}

	@Override
	protected Iterable<Stanza> getStanzas(XMPPConnection connection) {
		return ImmutableList.of(
				StanzaFactory.unsubscribed(JID, connection),
				StanzaFactory.removeRosterItem(JID, connection)
		);
	}

}
