/*
 * Holds a user's connection profile as values fixed at construction: account id, login, password,
 * server URI, the valid-certificates flag, session id and resource id. Each getter returns its
 * stored field unchanged.
 */
package com.ralvera.core.connection;

import java.net.URI;
import com.ralvera.AccountId;

public class SimpleUserProfile implements UserProfile {
    private final AccountId accountID;
    private final String login;
    private final String password;
    private final URI serverUri;
    private final boolean validCertsRequired;
    private final String sessionID;
    private final String resourceID;

    @Override
    public AccountId getAccountID() {
        return accountID;
    }

    /**
     * Arguments are stored exactly as given, with no validation, so nulls are accepted here and
     * are passed on to callers of the getters.
     */
    public SimpleUserProfile(AccountId accountID, String login, String password, URI serverUri,
            boolean validCertsRequired, String sessionID, String resourceID) {
        super();
        this.accountID = accountID;
        this.login = login;
        this.password = password;
        this.serverUri = serverUri;
        this.validCertsRequired = validCertsRequired;
        this.sessionID = sessionID;
        this.resourceID = resourceID;
    }

    @Override
    public String getLogin() {
        return login;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getResourceID() {
        return resourceID;
    }

    @Override
    public URI getServerUri() {
        return serverUri;
    }

    @Override
    public String getSessionID() {
        return sessionID;
    }

    @Override
    public boolean isValidCertsRequired() {
        return validCertsRequired;
    }
}
