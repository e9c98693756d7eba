package com.ralvera.core.connection.xmpp.smack.connection;

import com.ralvera.utils.ssl.CatchingSSLSocketFactory;
import com.ralvera.utils.ssl.DummySSLSocketFactory;

import javax.net.ssl.SSLSocketFactory;

import org.jivesoftware.smack.ConnectionConfiguration;

public class UnisonConnectionConfigurationTuner implements ConnectionConfigurationTuner {

    private static final SSLSocketFactory dummySSLFactory = new DummySSLSocketFactory();
    private static final SSLSocketFactory checkingSSLFactory = new CatchingSSLSocketFactory();

    private final boolean autoReconnect;
    private final boolean secureConnections;

    public UnisonConnectionConfigurationTuner(boolean autoReconnect, boolean secureConnections) {
        this.autoReconnect = autoReconnect;
        this.secureConnections = secureConnections;
    }

    @Override
    public <T extends ConnectionConfiguration> T tuneConfiguration(T configuration) {
        if ( secureConnections ) {
            configuration.setSocketFactory(checkingSSLFactory);
        } else {
            configuration.setSocketFactory(dummySSLFactory);
        }

        configuration.setSelfSignedCertificateEnabled(!secureConnections);
        configuration.setNotMatchingDomainCheckEnabled(secureConnections);

        configuration.setDebuggerEnabled(true);
        configuration.setSendPresence(false);
        configuration.setSASLAuthenticationEnabled(true);
        configuration.setReconnectionAllowed(autoReconnect);
        configuration.setCompressionEnabled(true);
        configuration.setRosterLoadedAtLogin(false);

        return configuration;
    }
}
