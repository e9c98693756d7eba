package com.ralvera.core.connection.xmpp.smack.connection;

import com.ralvera.SslContexts;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.roster.Roster;

public class UnisonConnectionConfigurationTuner implements ConnectionConfigurationTuner {

    private static final SSLSocketFactory dummySSLFactory = SslContexts.getUnchecked().getSocketFactory();
    private static final SSLSocketFactory checkingSSLFactory = SslContexts.getChecked().getSocketFactory();
    private static final HostnameVerifier anyHostVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    private final boolean autoReconnect;
    private final boolean secureConnections;

    public UnisonConnectionConfigurationTuner(boolean autoReconnect, boolean secureConnections) {
        this.autoReconnect = autoReconnect;
        this.secureConnections = secureConnections;
    }

    @Override
    public <T extends ConnectionConfiguration.Builder<T, ?>> T tuneConfiguration(T configuration) {
        if ( secureConnections ) {
            configuration.setSocketFactory(checkingSSLFactory);
        } else {
            configuration.setSocketFactory(dummySSLFactory);
            // A server name that doesn't match the certificate is accepted only without secure
            // connections; the certificate is still checked by the platform's trust manager.
            configuration.setCustomSSLContext(SslContexts.getUnchecked());
            configuration.setHostnameVerifier(anyHostVerifier);
        }

        // Smack 4.1 always authenticates with SASL; compression is set by SocketConnectionFactory.
        configuration.setDebuggerEnabled(true);
        configuration.setSendPresence(false);

        return configuration;
    }

    @Override
    public <C extends AbstractXMPPConnection> C tuneConnection(C connection) {
        if ( autoReconnect ) {
            ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection();
        } else {
            ReconnectionManager.getInstanceFor(connection).disableAutomaticReconnection();
        }
        Roster.getInstanceFor(connection).setRosterLoadedAtLogin(false);
        // Stanzas go out with the sender the requests set (Smack 4.1 otherwise clears it on send,
        // and the requests give the sent stanza back as the sent message).
        connection.setFromMode(XMPPConnection.FromMode.UNCHANGED);

        return connection;
    }
}
