/*
 * Keeps one RtcJingleManager bound to the current XMPP connection and reports the connection state
 * to its own observers. Provider registration runs once in the constructor; after that, connection
 * events drive everything. Opening a connection swaps in a fresh manager that carries the observer
 * passed to the constructor, while authentication and closing only flip connected. Every event
 * ends with notifyObservers, so observers can re-read jingleManager and connected after each
 * change.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import org.jivesoftware.smack.XMPPConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JingleService implements Observable<JingleService> {

    static final Logger logger = LoggerFactory.getLogger(JingleService.class);

    private final ObservableValue<JingleService> observers;
    
    /**
     * Replaced on every opened connection; a closed connection leaves it in place until the next
     * one opens.
     */
    public RtcJingleManager jingleManager;
    XMPPConnection connection;
    public boolean connected;

    public JingleService(XmppConnectionHandler connectionHandler, Observer<RtcJingleManager.IncomingPackageNotifier> obs) {
        observers = ObservableValue.of(this);
        // The guard inside ProviderRegistrar means that constructing several services still
        // registers the providers only once.
        ProviderRegistrar.initialize();
        
        connectionHandler.addConnectionListener(new XmppConnectionHandler.ConnectionListener2() {
            @Override
            public void onConnectionOpened(XMPPConnection connection) {
                JingleService parent = JingleService.this;
                Observer<RtcJingleManager.IncomingPackageNotifier> observer = obs;
                logger.debug("XMPP connection created, jingleManager created");
                
                RtcJingleManager jingleManager = parent.jingleManager;
                // The observer is detached from the previous manager before the new one is built,
                // so the old manager stops notifying it.
                if (jingleManager != null && parent.connection != null) {
                    logger.debug("old XMPP closed, jingleManager destroyed");
                    XMPPConnection oldConnection = parent.connection;
                    if (oldConnection == parent.connection) {
                        jingleManager.removeObserver(observer);
                        parent.jingleManager = null;
                        parent.connection = null;
                    }
                }
                
                jingleManager = new RtcJingleManager(connection);
                jingleManager.addObserver(observer);
                parent.jingleManager = jingleManager;
                parent.connection = connection;
                
                parent.notifyObservers();
            }
            
            @Override
            public void onAuthenticated(XMPPConnection connection) {
                JingleService parent = JingleService.this;
                parent.connected = true;
                parent.notifyObservers();
            }
            
            @Override
            public void onConnectionClosed(XMPPConnection connection) {
                JingleService parent = JingleService.this;
                parent.connected = false;
                parent.notifyObservers();
            }
        });
    }
    
    @Override
    public boolean addObserver(Observer<? super JingleService> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public boolean removeObserver(Observer<? super JingleService> observer) {
        return observers.removeObserver(observer);
    }
    
}
