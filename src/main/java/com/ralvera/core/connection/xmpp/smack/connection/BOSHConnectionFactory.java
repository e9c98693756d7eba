package com.ralvera.core.connection.xmpp.smack.connection;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.BOSHConfiguration;
import org.jivesoftware.smack.BOSHConnection;
import org.jivesoftware.smack.Connection;

public class BOSHConnectionFactory extends TunedConnectionFactory {

    public static final List<String> SCHEMAS = Arrays.asList("http", "https");

    private static final int DEFAULT_HTTP_PORT = 80;
    private static final int DEFAULT_HTTPS_PORT = 443;
    private static final int PORT_NOT_SPECIFIED = -1;

    public BOSHConnectionFactory(ConnectionConfigurationTuner configurationTuner) {
        super(configurationTuner);
    }

    @Override
    public Connection createConnection(URI xmppServerUri, String xmppServerID) {
        final boolean httpsRequired = "https".equals(xmppServerUri.getScheme());

        String host = xmppServerUri.getHost();
        int port = selectBoshConnectionPort(xmppServerUri.getPort(), httpsRequired);

        BOSHConfiguration configuration = new BOSHConfiguration(httpsRequired,
                host,
                port,
                xmppServerUri.getPath(),
                xmppServerID);

        // Use the first known host address explicitly.
        configuration.setUsedHostAddress(configuration.getHostAddresses().get(0));

        return new BOSHConnection(tuneConfiguration(configuration));
    }

    private int selectBoshConnectionPort(int port, boolean https) {
        if ( port == PORT_NOT_SPECIFIED ) {
            return getDefaultPort(https);
        }

        return port;
    }

    private int getDefaultPort(boolean https) {
        return https ? DEFAULT_HTTPS_PORT : DEFAULT_HTTP_PORT;
    }
}
