/*
 * Turns an http or https URI into a Smack BOSH connection. The scheme chooses HTTPS, the URI's
 * host, port and path become the endpoint, and the XMPP domain becomes the service name. The
 * configurator passed to the base class adjusts the builder before it is built.
 */
package com.ralvera;

import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.util.List;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.bosh.BOSHConfiguration;
import org.jivesoftware.smack.bosh.XMPPBOSHConnection;

public final class BoshConnectionFactory extends BaseConnectionFactory {
    public static final List<String> httpSchemes = ImmutableList.of("http", "https");

    public BoshConnectionFactory(ConnectionConfigurator configurator) {
        super(configurator);
    }

    @Override
    public AbstractXMPPConnection createConnection(URI address, String domain) {
        final boolean useSSL = "https".equals(address.getScheme());

        final String host = address.getHost();
        int port = address.getPort();
        // URI.getPort() gives -1 when the URI has no port, so an https URI falls back to 443 and
        // any other scheme to 80.
        if (port == -1) {
            port = useSSL ? 443 : 80;
        }

        final BOSHConfiguration.Builder bb = BOSHConfiguration.builder();
        bb.setHost(host).setPort(port).setUseHttps(useSSL).setFile(address.getPath()).setServiceName(domain);

        return new XMPPBOSHConnection(configure(bb).build());
    }
}
