/*
 * Binds an XmppConnector to an XmppSlaveFSM. Each authenticated connection gets a state listener,
 * which is removed again when that connection closes. An unexpected close shuts the connector
 * down, stops XMPP sync and fires Disconnected, and the connector's shutdown hook fires
 * PingTimeout. Connect, disconnect and sync control come from XmppConnectionControl.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.base.Optional;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.connection.wiper.session.WiperSessionFSM;
import com.ralvera.core.connection.xmpp.XmppSlaveFSM;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

/**
 * XMPP session that feeds connection events into the slave FSM.
 */
public final class XmppConnectionSession extends XmppConnectionControl {
    /**
     * The same object the base class holds as its connector, kept here with its concrete type for
     * listener and hook registration.
     */
    public final XmppConnector xmppConnector;
    public final XmppSlaveFSM slaveFsm;

    /**
     * A single instance, so the listener removed on close is the same one added on authentication.
     */
    private final ConnectionListener connectionListener = new ConnectionStateListener();

    public XmppConnectionSession(
            WiperApiConnection connection, EventPoster eventBus, ConnectionSettings settings, WiperSessionFSM masterFsm,
            SyncManager syncManager, ConnectivityState connectivityState, ListeningScheduledExecutorService handle
    ) {
        // The connector is built from the settings' resource id and secure flag and then handed to
        // the private constructor.
        this(connection, new XmppConnector(eventBus, settings.getResourceId(), settings.isSecure()), masterFsm, syncManager, connectivityState, handle);
    }

    private XmppConnectionSession(
            WiperApiConnection apiConn, XmppConnector connector, WiperSessionFSM masterFsm,
            SyncManager syncManager, ConnectivityState monitor, ListeningScheduledExecutorService handle
    ) {
        super(apiConn, connector, syncManager, monitor, handle);

        // The slave FSM is tied to the master FSM and the connectivity monitor, and it calls back
        // into this object as its controller.
        slaveFsm = XmppSlaveFSM.create(masterFsm, monitor, this);

        this.xmppConnector = connector;
        this.xmppConnector.addConnectionListener(new XmppConnectionHandler.ConnectionListener2() {
            @Override
            public void onConnectionOpened(XMPPConnection connection) {
                log.debug("New connection instance created");
            }

            @Override
            public void onAuthenticated(XMPPConnection connection) {
                // The state listener is attached only after authentication, so it never sees a
                // connection that failed to authenticate.
                connection.addConnectionListener(connectionListener);
            }

            @Override
            public void onConnectionClosed(XMPPConnection connection) {
                connection.removeConnectionListener(connectionListener);
            }
        });

        // Whenever the connector runs its shutdown hook, the slave FSM receives PingTimeout.
        connector.shutdownHook = Optional.<Runnable>of(new Runnable() {
            @Override
            public void run() {
                slaveFsm.fire(XmppSlaveFSM.Event.PingTimeout);
            }
        });
    }

    final class ConnectionStateListener implements ConnectionListener {
        @Override
        public void connected(XMPPConnection connection) {
            log.debug("Connection successfully connected");
        }

        @Override
        public void authenticated(XMPPConnection connection, boolean fromResumed) {
            if (fromResumed) {
                log.debug("Connection successfully authenticated & resumed");
            } else {
                log.debug("Connection successfully authenticated");
            }
        }

        @Override
        public void connectionClosed() {
            log.debug("Connection closed without problems");
        }

        @Override
        public void connectionClosedOnError(Exception ex) {
            log.warn("Something bad happened with connection: {}", GeneralUtils.describeThrowable(ex));
            // Shutdown and sync stop are tried in order, and if shutdown throws, stopSync is
            // skipped. The finally block still fires Disconnected, so the FSM learns of the loss
            // in every case.
            try {
                xmppConnector.shutdown();
                syncManager.stopSync(SyncManager.ResourceType.Xmpp);
            } catch (Exception err) {
                log.error("Failure while disconnecting... {}", GeneralUtils.describeThrowable(err));
            } finally {
                slaveFsm.fire(XmppSlaveFSM.Event.Disconnected);
            }
        }

        @Override
        public void reconnectionSuccessful() {
            log.debug("Connection successfully reconnected");
        }

        @Override
        public void reconnectingIn(int seconds) {
            // Only Smack's ReconnectionManager calls this, and SmackProviderRegistry turns it off
            // by default, so a call here fails loudly.
            throw Exceptions.unsupported("Should never invoke this method by design");
        }

        @Override
        public void reconnectionFailed(Exception ex) {
            log.warn("Reconnection error: {}", GeneralUtils.describeThrowable(ex));
        }
    }
}
