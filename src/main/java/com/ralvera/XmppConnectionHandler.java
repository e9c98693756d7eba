/*
 * Runs tasks against an XMPP connection and registers presence suppliers and connection listeners.
 * Listeners hear when a connection opens, authenticates and closes.
 */
package com.ralvera;

import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListenableFuture;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public interface XmppConnectionHandler {

    interface ConnectionListener2 {
        void onConnectionOpened(XMPPConnection connection);

        void onAuthenticated(XMPPConnection connection);

        void onConnectionClosed(XMPPConnection connection);
    }

    interface ConnectionTask<T> {
        /**
         * Turns an open connection into an asynchronous result; executeTask returns that future to
         * the caller.
         */
        ListenableFuture<T> execute(XMPPConnection connection);
    }

    <T> ListenableFuture<T> executeTask(ConnectionTask<T> task);

    void addPresenceListener(Supplier<Presence> supplier);

    void addConnectionListener(ConnectionListener2 listener);

}
