package com.ralvera.core.connection;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.XmppConnectionHandler;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public interface XmppConnection {
	/**
	 * Allows to add listener to be notified of connection events.
	 *
	 * @param listener Listener to be added
	 */
	void addBackendListener(BackendListener listener);

	/**
	 * Runs synchronously against a connected Smack connection; it may throw XMPPException.
	 */
	public static interface Request<T> {
		T execute(XMPPConnection connection) throws XMPPException, SmackException;
	}

	/**
	 * Callbacks that receive the underlying Smack connection when it opens or closes.
	 */
	public static interface BackendListener {
		void onConnectionClosed(XMPPConnection connection);

		void onConnectionEstablished(XMPPConnection connection);
	}

	<T> ListenableFuture<T> executeRequest(Request<T> request);

	/**
	 * Runs a task of the current XMPP session's kind (e.g. the subscription requests) on the
	 * connected Smack connection.
	 */
	<T> ListenableFuture<T> executeRequest(XmppConnectionHandler.ConnectionTask<T> task);

	void removeBackendListener(BackendListener listener);
}
