/*
 * Concrete XMPP slave controller over Smack. It creates the slave state machine with itself as the
 * actor and watches each Smack connection that the connection controller establishes. When a
 * connection closes on error, its listener disconnects, cancels XMPP sync and fires Disconnected
 * into the state machine. A clean close is only logged.
 */
package com.ralvera.core.connection.xmpp;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.ralvera.core.connection.AdapterSyncManager;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.connection.XmppConnection;
import com.ralvera.core.connection.wiper.session.WiperSessionFSM;
import com.ralvera.utils.CodeStyle;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmackXmppSlaveController extends XmppSlaveController {

    private static final Logger log = LoggerFactory.getLogger(SmackXmppSlaveController.class);
    private final XmppSlaveFSM fsm;
    private final SmackXmppConnection xmppConnectionController;

    public SmackXmppSlaveController(WiperApiConnection wiperApiConnection,
                                    SmackXmppConnection xmppConnectionController,
                                    WiperSessionFSM fsm, AdapterSyncManager syncManager,
                                    ListeningScheduledExecutorService executorService) {
        super(wiperApiConnection, xmppConnectionController, syncManager, executorService);

        // Here fsm is the WiperSessionFSM parameter, not the field. The new XmppSlaveFSM wraps it
        // and receives this controller as its actor.
        this.fsm = XmppSlaveFSM.create(fsm, this);
        this.xmppConnectionController = xmppConnectionController;
        // The listener is attached per backend connection, so every newly established
        // XMPPConnection gets its own FSMNotifyingConnectionListener.
        this.xmppConnectionController.addBackendListener(new XmppConnection.BackendListener() {
            @Override
            public void onConnectionEstablished(XMPPConnection backend) {
                backend.addConnectionListener(new FSMNotifyingConnectionListener());
            }

            @Override
            public void onConnectionClosed(XMPPConnection backend) {
                CodeStyle.noop();
            }
        });
    }

    public XmppSlaveFSM getFsm() {
        return fsm;
    }

    private class FSMNotifyingConnectionListener extends AbstractConnectionListener {
        @Override
        public void connectionClosed() {
            log.debug("Connection closed without problems");
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            log.warn("Something bad happened with connection:", e);
            xmppConnectionController.disconnect();
            syncManager.cancelSync(SyncManager.ResourceType.Xmpp);
            fsm.fire(XmppSlaveFSM.Event.Disconnected);
        }

        @Override
        public void reconnectingIn(int seconds) {
            CodeStyle.stub("Should never invoke this method by design");
        }

        @Override
        public void reconnectionSuccessful() {
            CodeStyle.stub("Should never invoke this method by design");
        }

        @Override
        public void reconnectionFailed(Exception e) {
            CodeStyle.stub("Should never invoke this method by design");
        }
    }

}
