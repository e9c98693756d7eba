/*
 * Base task for a request that sends one stanza and waits for a matching reply. The subclass
 * builds the stanza and, from it, a reply filter. The connection passes the first matching reply,
 * or an error or timeout, to a callback. The callback's future is then mapped through the
 * subclass's response handler.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.XmppConnectionHandler.ConnectionTask;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Stanza;

public abstract class StanzaRequest<S extends Stanza, T> implements ConnectionTask<T> {

	protected long getTimeout(XMPPConnection connection) {
		return connection.getPacketReplyTimeout( );
	}

	@Override
	public ListenableFuture<T> execute(XMPPConnection connection) {
		final S sent = getStanza(connection);
		StanzaFilter replyFilter = getReplyFilter(sent);
		StanzaResponseCallback callback = new StanzaResponseCallback( );

		try {
			// The timeout defaults to the connection's packet reply timeout; subclasses can
			// override getTimeout to change it.
			connection.sendStanzaWithResponseCallback(sent, replyFilter, callback, callback, getTimeout(connection));
		} catch ( SmackException.NotConnectedException e ) {
			return Futures.immediateFailedFuture(e);
		}

		// The sent stanza is captured so the handler can combine it with the reply; if the
		// callback future fails, the result fails and the handler is never called.
		return Futures.transform(callback.getFuture( ), new Function<Stanza, T>() {
			@Override
			public T apply(Stanza input) {
				return handleResponse(sent, input);
			}
		});
	}

	protected abstract S getStanza(XMPPConnection connection);

	protected abstract StanzaFilter getReplyFilter(S stanza);

	protected abstract T handleResponse(S sent, Stanza response);
}
