/*
 * Builds Smack BOSH connections from http and https URIs. The URI supplies host, port and path,
 * and its scheme decides whether HTTPS is used. The builder goes through the inherited
 * configuration tuning before the connection is built, and the new connection is tuned afterwards.
 */
package com.ralvera.core.connection.xmpp.smack.connection;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.bosh.BOSHConfiguration;
import org.jivesoftware.smack.bosh.XMPPBOSHConnection;

public class BOSHConnectionFactory extends TunedConnectionFactory {

    /**
     * createConnection tests only for https, so any scheme other than https is treated as plain
     * HTTP.
     */
    public static final List<String> SCHEMAS = Arrays.asList("http", "https");

    private static final int DEFAULT_HTTP_PORT = 80;
    private static final int DEFAULT_HTTPS_PORT = 443;
    private static final int PORT_NOT_SPECIFIED = -1;

    public BOSHConnectionFactory(ConnectionConfigurationTuner configurationTuner) {
        super(configurationTuner);
    }

    @Override
    public AbstractXMPPConnection createConnection(URI xmppServerUri, String xmppServerID) {
        // The comparison is case-sensitive, and a null scheme gives false.
        final boolean httpsRequired = "https".equals(xmppServerUri.getScheme());

        String host = xmppServerUri.getHost();
        // URI.getPort returns -1 when the URI has no port. selectBoshConnectionPort maps that to
        // 443 for https and 80 otherwise, and keeps an explicit port as it is.
        int port = selectBoshConnectionPort(xmppServerUri.getPort(), httpsRequired);

        // The URI path becomes the BOSH file, so a path of /http-bind is where requests are sent.
        BOSHConfiguration.Builder configuration = BOSHConfiguration.builder()
                .setUseHttps(httpsRequired)
                .setHost(host)
                .setPort(port)
                .setFile(xmppServerUri.getPath())
                .setServiceName(xmppServerID);

        // The builder is tuned before build() so that the tuner's settings land in the
        // configuration, and the connection is tuned only after construction.
        return tuneConnection(new XMPPBOSHConnection(tuneConfiguration(configuration).build()));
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
