/*
 * Supplies credentials, auth token, resource ID, security flag, server URI and locale for a
 * connection, and stores the account ID once known.
 */
package com.ralvera;

import com.google.common.base.Optional;

import java.net.URI;

public interface ConnectionSettings {
    String getUserName();

    void setAccount(AccountId account);

    String getPassword();

    String getAuthToken();

    String getResourceId();

    boolean isSecure();

    URI getServerUri();

    Optional<AccountId> getAccountOptional();

    String getLocale();
}
