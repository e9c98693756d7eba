/*
 * Creates Smack TCP connections from xmpp or xmpps URIs. Host and port come from the URI, the
 * service name from the domain argument, and compression plus stream management with resumption
 * are turned on. The configurator passed to the constructor runs after the factory's own settings,
 * so any setting it makes replaces an earlier one.
 */
package com.ralvera;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.net.URI;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

public final class XmppTcpConnectionFactory extends BaseConnectionFactory {

    /**
     * Built once at class initialization from SslContexts and installed only for the xmpps scheme.
     */
    private static final SSLSocketFactory socketFactory = SslContexts.getChecked().getSocketFactory();

    public static final List<String> schemes = ImmutableList.of("xmpp", "xmpps");
    /**
     * Used only when the URI has no port; a URI with scheme xmpps and no port connects on 5223.
     */
    private static final OptionalValueMap<String, Integer> defaultPorts = OptionalValueMap.of(ImmutableMap.of(
            "xmpp", 5222,
            "xmpps", 5223
    ));


    public XmppTcpConnectionFactory(final ConnectionConfigurator configurator) {
        super(configurator);
    }

    @Override
    public final AbstractXMPPConnection createConnection(URI server, String domain) {
        final String scheme = server.getScheme();

        final XMPPTCPConnectionConfiguration.Builder tcpBuilder = XMPPTCPConnectionConfiguration.builder()
                .setCompressionEnabled(true)
                .setHost(server.getHost());

        int port = server.getPort();
        if (port == -1) {
            // No explicit port in the URI: fall back to the scheme's default port
            port = defaultPorts.containsKey(scheme) ? defaultPorts.get(scheme) : -1;
        }
        // An unknown scheme without a port reaches setPort as -1.
        tcpBuilder.setPort(port);
        // The service name is taken from the domain argument, not from the URI host.
        tcpBuilder.setServiceName(domain);

        // The xmpps socket factory is set before configure, so a configurator that sets its own
        // socket factory replaces it.
        final XMPPTCPConnectionConfiguration config = configure(
                (StringUtils2.areEqual(scheme, "xmpps") ? tcpBuilder.setSocketFactory(socketFactory) : tcpBuilder)
        ).build();

        final XMPPTCPConnection connection = new XMPPTCPConnection(config);

        // Both flags are set on the connection before it is returned, ahead of any connect call by
        // the caller.
        connection.setUseStreamManagement(true);
        connection.setUseStreamManagementResumption(true);

        return connection;
    }

}
