/*
 * Creates a Smack connection for a server URI and an XMPP domain.
 */
package com.ralvera;

import java.net.URI;

import org.jivesoftware.smack.AbstractXMPPConnection;

public interface ConnectionFactory {
    AbstractXMPPConnection createConnection(URI address, String domain);
}
