/*
 * Base task that sends a subclass's stanzas over an XMPP connection in iteration order and waits
 * for no reply. The returned future is already complete, holding the null Void value once every
 * stanza is sent.
 */
package com.ralvera;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.XmppConnectionHandler.ConnectionTask;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Stanza;

public abstract class MultiStanzaRequest implements ConnectionTask<Void> {

	protected abstract Iterable<Stanza> getStanzas(XMPPConnection connection);

	@Override
	public final ListenableFuture<Void> execute(XMPPConnection connection) {
		try {
			for ( Stanza stanza : getStanzas(connection) ) {
				connection.sendStanza(stanza);
			}
			return Futures.immediateFuture(GeneralUtils.nullVoid);

		} catch ( SmackException.NotConnectedException e ) {
			// Stanzas sent before the disconnect are not undone; the failure is returned as a
			// failed future rather than thrown.
			return Futures.immediateFailedFuture(e);
		}
	}
}
