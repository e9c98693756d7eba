/*
 * Builds the ICE server list for a call from the STUN and TURN URIs in the client's server info
 * and adds it with one addIceServers call, STUN entries first. STUN entries carry empty
 * credentials. Each TURN entry carries a username made of the auth token's two parts joined by '='
 * and a fixed password. The list is a lazy Guava view, so IceServer objects are created whenever
 * it is iterated rather than here.
 */
package com.ralvera.calls.controller;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.ralvera.calls.call.WiperCall;
import com.ralvera.client.WiperClientContext;

import java.net.URI;
import java.util.Collection;

import lombok.Value;

/**
 * The class decides which ICE servers should be used by the calls
 * 
 */
public class IceServersProvider {

	private final WiperClientContext context;

	public void provideIceServers(WiperCall call) {
		Collection<URI> stunServerUris = context.getServerInfo().getStunServers();
		Collection<URI> turnServerUris = context.getServerInfo().getTurnServers();

		IceAuthorizationCredentials stunCredentials = new IceAuthorizationCredentials("", "");
		IceAuthorizationCredentials turnCredentials = prepareTurnCredentials();
		Iterable<IceServer> iceServers = Iterables.concat(
			transformIceServers(stunServerUris, stunCredentials),
			transformIceServers(turnServerUris, turnCredentials)
		);
		
		call.addIceServers(iceServers);
	}

    private Iterable<IceServer> transformIceServers(Iterable<URI> servers,
        final IceAuthorizationCredentials credentials) {

        // credentials must be final for the anonymous Function to capture it, and every URI in one
        // group shares that one credentials object.
        return Iterables.transform(servers, new Function<URI, IceServer>() {
            @Override
            public IceServer apply(URI uri) {
                return new IceServer(uri, credentials);
            }
        });
    }

    private IceAuthorizationCredentials prepareTurnCredentials() {
        // 42 is only the initial capacity; longer token parts make the builder grow.
        StringBuilder usernameBuilder = new StringBuilder(42);
        usernameBuilder
            .append(context.getWiperApiConnection().getAuthToken().getUnSsData())
            .append('=')
            .append(context.getWiperApiConnection().getAuthToken().getUnSsSign());
        return new IceAuthorizationCredentials(usernameBuilder.toString(), "0");
    }


	public IceServersProvider(WiperClientContext context) {
		this.context = context;
	}
	
	
	@Value
	public static class IceServer {
		private final URI serverURI;
		private final IceAuthorizationCredentials credentials;
	}
	
	@Value
	public static class IceAuthorizationCredentials {
		private final String username;
		private final String password;
	}

}
