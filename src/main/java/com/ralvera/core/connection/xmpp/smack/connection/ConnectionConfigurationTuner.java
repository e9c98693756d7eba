package com.ralvera.core.connection.xmpp.smack.connection;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;

public interface ConnectionConfigurationTuner {

    <T extends ConnectionConfiguration.Builder<T, ?>> T tuneConfiguration(T configuration);

    /**
     * Settings that Smack 4.1 keeps on the connection rather than in its configuration.
     */
    <C extends AbstractXMPPConnection> C tuneConnection(C connection);

}
