/*
 * Holds connection values fixed at construction, except the account ID, which starts unset and is
 * filled in later through setAccount. getAccountOptional is absent until then.
 */
package com.ralvera;

import com.google.common.base.Optional;

import java.net.URI;

public class SimpleConnectionSettings extends AbstractVersionedContentType implements ConnectionSettings {

    private final String username;
    private final String password;

    /**
     * The only mutable field; null means no account is known yet.
     */
    private AccountId account;
    private final URI serverUri;
    private final boolean secure;
    private final String authToken;
    private final String resourceId;

    /**
     * Stores every value as given, with no null checks.
     */
    public SimpleConnectionSettings(String username, String password, URI serverUri,
            boolean secure, String authToken, String resourceId) {
        this.username = username;
        this.password = password;
        this.serverUri = serverUri;
        this.secure = secure;
        this.authToken = authToken;
        this.resourceId = resourceId;
    }

    @Override
    public final String getUserName() {
        return username;
    }

    @Override
    public final void setAccount(AccountId account) {
        this.account = account;
    }

    @Override
    public final String getPassword() {
        return password;
    }

    @Override
    public final String getAuthToken() {
        return authToken;
    }

    @Override
    public final String getResourceId() {
        return resourceId;
    }

    @Override
    public final boolean isSecure() {
        return secure;
    }

    @Override
    public final URI getServerUri() {
        return serverUri;
    }

    @Override
    public final Optional<AccountId> getAccountOptional() {
        // Absent until setAccount has been called with a non-null ID.
        return Optional.fromNullable(account);
    }
}
