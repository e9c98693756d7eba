/*
 * Turns ICE server URIs plus one set of credentials into IceServer values, pairing each URI with
 * the same credentials object.
 */
package com.ralvera;

import java.net.URI;
import java.util.Collections;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;

@SuppressWarnings("UnusedDeclaration")
public class ServerInfoProvider {
    static final Logger LOG = LoggerFactory.getLogger(ServerInfoProvider.class);

    final WiperClientApi client;

    public ServerInfoProvider(WiperClientApi client) {
        this.client = client;
    }

    final Iterable<IceServer> buildIceServers(Iterable<URI> serverUris,
                                              final IceAuthorizationCredentials credentials) {
        final Iterable<IceServer> iceServers;

        // A null list gives an empty result with a warning instead of an exception; an empty list
        // gives an empty result silently.
        if (serverUris == null) {
            LOG.warn("servers list is absent!");
            iceServers = Collections.emptyList();
        }
        else {
            iceServers = CollectionUtils.transform(serverUris, new Function<URI, IceServer>() {
                @Override public IceServer apply(URI input) {
                    // Every server shares the single credentials instance passed in.
                    return new IceServer(input, credentials);
                }
            });
        }
        return iceServers;
    }

    @Data
    public static final class IceServer {
        public final URI serverURI;
        public final IceAuthorizationCredentials credentials;
    }

    @Data
    public static final class IceAuthorizationCredentials {
        public final String username;
        public final String password;
    }


}
