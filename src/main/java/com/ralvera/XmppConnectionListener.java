/*
 * Exposes a Smack connection's authentication as a future: the listener registers itself,
 * completes the future with the connection when authentication happens, or right away if it
 * already has, and fails it when the connection closes. Once the future finishes in any way, the
 * listener removes itself from the connection.
 */
package com.ralvera;

import com.google.common.util.concurrent.SettableFuture;
import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

public final class XmppConnectionListener extends AbstractConnectionListener {
	
	final SettableFuture<XMPPConnection> connectionFuture;
	
	private XmppConnectionListener(final XMPPConnection connection) {
		super();
		SettableFuture<XMPPConnection> future = SettableFuture.create();
		future.addListener(new Runnable() {
							
							@Override public void run() { connection.removeConnectionListener(XmppConnectionListener.this); }
							
						}, BackgroundExecutors.directExecutor());
		connectionFuture = future;
		Preconditions.checkNotNull(connection).addConnectionListener(this);
		
		// Checked after registering, so an authentication either arrives as a callback or is seen
		// here; any later set is ignored because the future is already done.
		if (connection.isAuthenticated()) {
			connectionFuture.set(connection); 
		}
	}
	
	public static XmppConnectionListener create(final XMPPConnection connection) {
		return new XmppConnectionListener(connection);
	}
	
	@Override
	public void authenticated(final XMPPConnection connection, final boolean resumed) {
		super.authenticated(connection, resumed);
		connectionFuture.set(connection);
	}

	@Override
	public void connectionClosed() {
		connectionFuture.setException(new IllegalStateException("Connection closed"));
	}

	@Override
	public void connectionClosedOnError(final Exception e) {
		connectionFuture.setException(e);
	}
	
}
