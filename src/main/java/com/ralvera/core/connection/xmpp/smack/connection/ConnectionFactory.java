package com.ralvera.core.connection.xmpp.smack.connection;

import java.net.URI;

import org.jivesoftware.smack.Connection;

public interface ConnectionFactory {

    Connection createConnection(URI xmppServerUri, String xmppServerID);

}
