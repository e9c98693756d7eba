/*
 * Owns the single current connection and replaces it when the pair of URI and domain changes.
 * getOrCreateConnection compares the requested pair with the stored key under the manager's lock.
 * On a change it detaches the ack listener from the old TCP connection and builds a new one
 * through the factory. It then sets ping, reply timeout, parse failure logging, from mode and
 * stream management acks, and stores the key. A matching pair returns the existing object
 * untouched, and getConnection reads it under the same lock.
 */
package com.ralvera;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.parsing.ParsingExceptionCallback;
import org.jivesoftware.smack.parsing.UnparsablePacket;
import org.jivesoftware.smack.sm.predicates.ForEveryStanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.slf4j.Logger;

public final class XmppConnectionManager {
    private static final Logger logger = Loggers.getLogger("XMPP HLD", Markers.connectivity);

    private final ConnectionFactory connectionFactory;
    private final Runnable reconnectAction;
    private final StanzaListener ackListener;

    /**
     * Null until the first call, so notEqual is true and the first call always creates a
     * connection.
     */
    private ImmutablePair<URI, String> connectionKey;
    private AbstractXMPPConnection connection;

    public XmppConnectionManager(ConnectionFactory factory, StanzaListener ackListener, Runnable reconnectAction)
    {
        this.connectionFactory = Preconditions.checkNotNull(factory);
        this.ackListener = ackListener;
        this.reconnectAction = Preconditions.checkNotNull(reconnectAction);
    }


    public final AbstractXMPPConnection getConnection()
    {
        synchronized (this) {
            return this.connection;
        }
    }


    public final AbstractXMPPConnection getOrCreateConnection(URI uri, String domain)
    {
        ImmutablePair<URI, String> value = ImmutablePair.of(uri, domain);

        synchronized (this) {
            // For example, repeating the last URI and domain returns the same object, while
            // changing only the domain builds a new connection.
            if (ObjectUtils.notEqual(connectionKey, value)) {
                if (connection instanceof XMPPTCPConnection) {
                    ((XMPPTCPConnection)connection).removeStanzaAcknowledgedListener(ackListener);
                }
                logger.warn("Creating new connection for uri: {}, domain: {}", uri, domain);
                
                this.connection = connectionFactory.createConnection(uri, domain);
                
                // Sets Smack's static default interval to 45 seconds; this covers the PingManager
                // obtained below for the new connection.
                PingManager.setDefaultPingInterval(45);
                // 60 seconds in milliseconds (60000). ExecuteAfterAuthTask also uses this as its
                // limit when waiting for authentication.
                connection.setPacketReplyTimeout(TimeUnit.SECONDS.toMillis(60));

                // Log packets that fail to parse
                connection.setParsingExceptionCallback(new ParsingExceptionCallback() {
                    @Override
                    public final void handleUnparsablePacket(UnparsablePacket packet) 
                    {
                        logger.warn("Failed to parse packet: {}", packet.getContent());
                        logger.error("Packet parsing failure: {}", GeneralUtils.describeThrowable(packet.getParsingException()));
                    }
                });

                // Leave the 'from' attribute of outgoing stanzas as set by the client
                connection.setFromMode(XMPPConnection.FromMode.UNCHANGED);
                
                // A failed ping calls reconnectAction, which XmppConnector uses to run its
                // shutdown hook if one is set.
                PingManager.getInstanceFor(connection).registerPingFailedListener(new PingFailedListener() {
                    @Override
                    public final void pingFailed() {
                        logger.error("XMPP Ping failed. Reconnection is required"); 
                        reconnectAction.run();
                    }
                });

                if (connection instanceof XMPPTCPConnection) {
                    XMPPTCPConnection tcpConnection = ((XMPPTCPConnection)connection);
                    tcpConnection.addStanzaAcknowledgedListener(ackListener);
                    // Replacing all predicates with ForEveryStanza makes stream management ask for
                    // an acknowledgement after each stanza. The acknowledgements are delivered to
                    // ackListener.
                    tcpConnection.removeAllRequestAckPredicates();
                    tcpConnection.addRequestAckPredicate(ForEveryStanza.INSTANCE);
                }

                logger.debug("Created connection of type {}", connection.getClass().getSimpleName());

                connectionKey = value;
            }

            return connection;
        } 
    }

}
