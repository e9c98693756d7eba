package com.ralvera.core.connection;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.core.connection.wiper.session.WiperSessionFSM;
import com.ralvera.core.connection.xmpp.XmppSlaveFSM;

/**
 * Wiper connections could be controlled with these methods - for connecting to server and XMPP server, for disconnecting
 * from servers and for getting actual connection status.
 */
public interface WiperConnectionController {
    /**
     * Try to login to the API server and to the XMPP server.
     *
     * @return future that contains {@code true} if the connection succeeded.
     * If connection fails, ListenableFuture contains corresponding error.
     */
    ListenableFuture<Boolean> connect();

    /**
     * Like connect, but completes only once the session is bound.
     */
    ListenableFuture<Boolean> connectAndBind();

    /**
     * Disconnect from server.
     *
     * @return Future that will contain true when disconnected.
     */
    ListenableFuture<Boolean> disconnect();

    /**
     * Completes with false when the server reports errors for the request.
     */
    ListenableFuture<Boolean> deleteAccount();

    ListenableFuture<Boolean> logout();

    /**
     * Reflects only the API session; XMPP state is read from getXmppSlaveFSM.
     */
    boolean isConnected();

    /**
     * Completes with true when a connecting error event occurs.
     */
    ListenableFuture<Boolean> lookForConnectingIssues();

    /**
     * Returns the XMPP connection state-machine so that its state could be monitored.
     *
     * @return XMPP connection state-machine
     */
    XmppSlaveFSM getXmppSlaveFSM();

    WiperSessionFSM getWiperSessionFSM();
}
