/*
 * Holds the login settings (server URI, username, password) with chainable setters and a reset,
 * and hands out a client for a server URI through a static cache. The cache holds its client only
 * weakly. A client is reused while it is still reachable and its configured URI matches; otherwise
 * a new one is built and cached. After a login it also swaps a stored account that has no id for
 * one carrying the server-assigned id.
 */
package com.ralvera;

import com.ralvera.android.app.account.WiperAccount;

import com.google.common.base.Optional;

import java.lang.ref.WeakReference;
import java.net.URI;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConnectionProvider {
    
    static final Logger LOG = LoggerFactory.getLogger(ServerConnectionProvider.class);
    
    private static WeakReference<WiperExtApiClient> cachedConnection = new WeakReference<>(null);
    
    public final AccountController accountManager;
    
    public Optional<URI> serverUri = Optional.absent();
    public Optional<String> username = Optional.absent();
    public Optional<String> password = Optional.absent();
    
    
    public ServerConnectionProvider(final AccountController am) {
        this.accountManager = am;
    }
    
    
    public final ServerConnectionProvider setServerUri(final URI serverUri) {
        // A null argument clears the URI to absent.
        this.serverUri = Optional.fromNullable(serverUri);
        
        return this;
    }
    
    /**
     * After a login: an account stored before the login without an account id (login by name) is
     * removed and stored again with the id the server gave (AccountRemovalCallback).
     */
    public final void onLoginByAccount(final WiperAccount account, final AccountId accountId) {
        if (account.getAccountID() == null) {
            // With directExecutor the callback runs on the thread that completes the removal
            // future.
            com.google.common.util.concurrent.Futures.addCallback(accountManager.removeCurrentAccount(),
                    new AccountRemovalCallback(this, accountId, account),
                    com.google.common.util.concurrent.MoreExecutors.directExecutor());
        }
    }

    public final ServerConnectionProvider reset() {
        LOG.debug("reset called");
        serverUri = Optional.absent();
        username = Optional.absent();
        password = Optional.absent();
        
        return this;
    }
    
    public static WiperExtApiClient getConnection(final URI serverUri) {
        Optional<WiperExtApiClient> cachedWS = OptionalUtils.fromReference(cachedConnection);
        WiperExtApiClient wser;
        // The cache is checked before the null test, so a null URI throws only when it misses the
        // cache.
        if(cachedWS.isPresent() && ObjectUtils.equals(cachedWS.get().config.uri, serverUri)) {
            wser = cachedWS.get();
        } else {
            if(serverUri == null) {
                throw new IllegalStateException("Invalid server uri");
            }
            ConnectionSettings connection = WiperExtApiClient.UriConnection.create(serverUri, true);
            ClientConfig clientConfig = new ClientConfigFactory().createConfig(connection);
            wser = new WiperExtApiClient(new WiperExtApiClient.ClientConfig(
                clientConfig,
                serverUri
            ));
            // The old reference is replaced, so only the most recently built client is ever
            // cached.
            cachedConnection = new WeakReference<>(wser);
        }
        
        return wser;
    }

    
}
