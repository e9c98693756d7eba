package com.ralvera.core.connection.xmpp.smack.connection;

import com.google.common.collect.Maps;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;

import org.apache.commons.lang3.ObjectUtils;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;

public class SocketConnectionFactory extends TunedConnectionFactory {

    public static final List<String> SCHEMAS = Arrays.asList("xmpp", "xmpps");

    private static final Map<String, Integer> DEFAULT_PORTS = defaultPorts();

    public SocketConnectionFactory(ConnectionConfigurationTuner configurationTuner) {
        super(configurationTuner);
    }

    @Override
    public Connection createConnection(final URI xmppServerUri, String xmppServerID) {
        final ConnectionConfiguration configuration = new ConnectionConfiguration(xmppServerUri.getHost(),
                getPort(xmppServerUri),
                xmppServerID);

        final ConnectionConfiguration tunedConfiguration = tuneConfiguration(configuration);

        return new XMPPConnection(sslWorkaround(xmppServerUri.getScheme(), tunedConfiguration));
    }

    public int getPort(URI xmppServerUri) {
        int port = xmppServerUri.getPort();

        if ( port == -1 ) {
            Integer defaultPort = DEFAULT_PORTS.get(xmppServerUri.getScheme());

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

    private ConnectionConfiguration sslWorkaround(String scheme, ConnectionConfiguration connectionConfiguration) {
        if ( !ObjectUtils.equals(scheme, "xmpps") ){
            connectionConfiguration.setSocketFactory(SocketFactory.getDefault());
        }

        return connectionConfiguration;
    }
}
