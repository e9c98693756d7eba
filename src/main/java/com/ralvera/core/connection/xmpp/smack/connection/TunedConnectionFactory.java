/*
 * Base for factories that let a ConnectionConfigurationTuner adjust both the configuration builder
 * and the built connection. Subclasses call tuneConfiguration before build() and tuneConnection on
 * the new connection.
 */
package com.ralvera.core.connection.xmpp.smack.connection;

import org.apache.commons.lang3.Validate;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;

public abstract class TunedConnectionFactory implements ConnectionFactory {

    private final ConnectionConfigurationTuner configurationTuner;

    public TunedConnectionFactory(ConnectionConfigurationTuner configurationTuner) {
        // A null tuner is rejected here with the NullPointerException from Validate.
        this.configurationTuner = Validate.notNull(configurationTuner);
    }

    protected ConnectionConfigurationTuner getConfigurationTuner() {
        return configurationTuner;
    }

    protected <T extends ConnectionConfiguration.Builder<T, ?>> T tuneConfiguration(T configuration) {
        // Reads the tuner through the overridable getter, and a null result returns the builder
        // untouched.
        ConnectionConfigurationTuner tuner = getConfigurationTuner();

        if ( tuner != null ) {
            return tuner.tuneConfiguration(configuration);
        } else {
            return configuration;
        }
    }

    protected <C extends AbstractXMPPConnection> C tuneConnection(C connection) {
        // Same lookup as tuneConfiguration; without a tuner the connection is returned unchanged.
        ConnectionConfigurationTuner tuner = getConfigurationTuner();

        if ( tuner != null ) {
            return tuner.tuneConnection(connection);
        } else {
            return connection;
        }
    }
}
