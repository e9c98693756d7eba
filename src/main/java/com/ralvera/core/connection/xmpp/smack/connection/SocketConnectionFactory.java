/*
 * Builds Smack TCP connections for xmpp and xmpps URIs. Host and port come from the URI, with 5222
 * or 5223 filled in when no port is given. The server ID becomes the service name, and compression
 * is enabled. After the tuner adjusts the builder, schemes other than xmpps get the platform's
 * plain socket factory, replacing any factory the tuner set, and the built connection is tuned
 * last.
 */
package com.ralvera.core.connection.xmpp.smack.connection;

import com.google.common.collect.Maps;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;

import org.apache.commons.lang3.ObjectUtils;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

public class SocketConnectionFactory extends TunedConnectionFactory {

    public static final List<String> SCHEMAS = Arrays.asList("xmpp", "xmpps");

    /**
     * Filled once at class load, and afterwards only read.
     */
    private static final Map<String, Integer> DEFAULT_PORTS = defaultPorts();

    public SocketConnectionFactory(ConnectionConfigurationTuner configurationTuner) {
        super(configurationTuner);
    }

    @Override
    public AbstractXMPPConnection createConnection(final URI xmppServerUri, String xmppServerID) {
        // Compression is a setting of socket connections only in Smack 4.1.
        final XMPPTCPConnectionConfiguration.Builder configuration = XMPPTCPConnectionConfiguration.builder()
                .setHost(xmppServerUri.getHost())
                .setPort(getPort(xmppServerUri))
                .setServiceName(xmppServerID)
                .setCompressionEnabled(true);

        final XMPPTCPConnectionConfiguration.Builder tunedConfiguration = tuneConfiguration(configuration);

        // sslWorkaround runs after tuneConfiguration so that its plain socket factory overrides
        // the tuner's choice for non-xmpps schemes.
        return tuneConnection(new XMPPTCPConnection(sslWorkaround(xmppServerUri.getScheme(), tunedConfiguration).build()));
    }

    public int getPort(URI xmppServerUri) {
        int port = xmppServerUri.getPort();

        // URI.getPort gives -1 for a missing port, so an xmpps URI without a port yields 5223,
        // while one with port 5000 keeps 5000.
        if ( port == -1 ) {
            Integer defaultPort = DEFAULT_PORTS.get(xmppServerUri.getScheme());

            // A scheme outside the table, such as http, gives back -1, and that value still goes
            // to setPort.
            if ( defaultPort == null ) {
                return -1;
            }

            return defaultPort;
        }

        return port;
    }

    private static Map<String, Integer> defaultPorts() {
        Map<String, Integer> ports = Maps.newHashMap();

        ports.put("xmpp", 5222);
        ports.put("xmpps", 5223);

        return ports;
    }

    private XMPPTCPConnectionConfiguration.Builder sslWorkaround(String scheme, XMPPTCPConnectionConfiguration.Builder connectionConfiguration) {
        // ObjectUtils.equals accepts a null scheme, which is treated as non-xmpps and gets the
        // plain factory.
        if ( !ObjectUtils.equals(scheme, "xmpps") ){
            connectionConfiguration.setSocketFactory(SocketFactory.getDefault());
        }

        return connectionConfiguration;
    }
}
