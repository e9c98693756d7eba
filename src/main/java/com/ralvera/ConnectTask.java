/*
 * Connects and logs in one Smack connection; XmppConnector submits it to its single connect
 * thread. connectAndLogin first tears down a connection that is still connected and tells
 * listeners it closed. It then connects, logs the remote IP when debug logging is on, and returns
 * early if the connection is already authenticated. Otherwise it logs in with a signed cookie
 * token and sends the initial presence unless the stream was resumed. Any failure forces a
 * disconnect and is rethrown as an XMPPErrorException, which fails the future that connectWith
 * returns.
 */
package com.ralvera;

import java.net.URI;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import com.ralvera.core.connection.AuthToken;

final class ConnectTask implements Callable<XMPPConnection> {
    final XmppConnector connector;
    final AbstractXMPPConnection connection;
    final URI uri;
    final AuthToken authToken;


    ConnectTask(XmppConnector connector, AbstractXMPPConnection connection, URI uri, AuthToken authToken) {
        this.connector = connector;
        this.connection = connection;
        this.uri = uri;
        this.authToken = authToken;
    }
    
    
    private XMPPConnection connectAndLogin() throws XMPPException.XMPPErrorException 
    {
        try {
            if (connection.isConnected()) {
                connector.logger.debug("Connection to {} is already connected! Dropping it!", uri);
            }

            // Tearing down first makes each connect start a fresh session. A failure during
            // teardown is only logged, so connecting still goes ahead.
            if ((connection != null) && connection.isConnected()) {
                try {
                    connector.forceDisconnect(connection);

                    for (XmppConnectionHandler.ConnectionListener2 listener : connector.listeners) {
                        listener.onConnectionClosed(connection);
                    }
                } catch (Exception ex) {
                    connector.logger.error("Failure while trying to close connection: ", ex);
                }
            }
            
            // If teardown did not clear the connected state, connect() is skipped and the existing
            // session is used as is.
            if (connection.isConnected()) {
                connector.logger.debug("Already connected with {}!", uri);
            } else {
                connector.logger.debug("Connecting to {}...", uri);
                connection.connect();                
            }
            
            // The address lookup uses reflection, so it runs only when debug logging is on.
            // Non-TCP connections log the placeholder text.
            if (connector.logger.isDebugEnabled()) {
                String address = XmppConnector.getRemoteAddress(connection).or("<?UNKNOWN?>");
                connector.logger.debug("Connected to {}, IP: {}", uri, address);
            }
            
            if (connection.isAuthenticated()) {
                connector.logger.debug("Connection is already authenticated!");
                return connection;
            }
            
            String token = SignedCookieSaslMechanism.signedCookieResponse(authToken);
            connector.logger.debug("Logging in with token");
        
            // The signed cookie, passed as the password, is what authenticates; the username
            // argument is only a placeholder.
            String dummyForTokenAuth = "<no-username>";
            connection.login(dummyForTokenAuth, token, connector.resource);
            connector.logger.debug("Connection authenticated!");
            
            // Presence from presenceSupplier is sent only on a new session; a resumed stream skips
            // it.
            if (XmppConnector.isStreamResumed(connection)) {
                connector.logger.debug("Connection was resumed. Sending a presence is not important");
            } else {
                connector.logger.debug("Initial XMPP connection - sending presence");
                connection.sendStanza(connector.presenceSupplier.get());
            }
            
            return connection;
        
        } catch (Exception ex) {
            // Resetting the connection here means the next connectWith starts from a disconnected
            // object. The cause is kept inside the wrapping exception.
            connector.logger.error("Failed to connect, because of error {}", GeneralUtils.describeThrowable(ex));
            // If connect was broken - for sure we must reset the connection object    
            connector.forceDisconnect(connection);
            throw new XMPPException.XMPPErrorException("Failed to connect ", null, ex);        
        }
    }


    @Override
    public final XMPPConnection call() 
        throws XMPPException.XMPPErrorException 
    {
        return connectAndLogin();
    }
}
