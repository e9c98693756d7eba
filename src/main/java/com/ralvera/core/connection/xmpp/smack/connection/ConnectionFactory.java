/*
 * Contract for creating a Smack connection from a server URI and the XMPP service name passed as
 * server ID.
 */
package com.ralvera.core.connection.xmpp.smack.connection;

import java.net.URI;

import org.jivesoftware.smack.AbstractXMPPConnection;

public interface ConnectionFactory {

    AbstractXMPPConnection createConnection(URI xmppServerUri, String xmppServerID);

}
