/*
 * Adapts the multi-stanza base for requests that send exactly one stanza by wrapping the
 * subclass's stanza in a one-element set.
 */
package com.ralvera;

import java.util.Collections;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Stanza;

public abstract class SingleStanzaRequest extends MultiStanzaRequest {

	protected abstract Stanza getStanza(XMPPConnection connection);

	@Override
	protected final Iterable<Stanza> getStanzas(XMPPConnection connection) {
		return Collections.singleton(getStanza(connection));
	}

}
