/*
 * Declares a user's connection details: credentials, account, server address, certificate
 * requirement, and session and resource ids.
 */
package com.ralvera.core.connection;

import java.net.URI;
import com.ralvera.AccountId;

public interface UserProfile {
    AccountId getAccountID();
    String getLogin();
    String getPassword();
    URI getServerUri();
    boolean isValidCertsRequired();
    String getSessionID();
    String getResourceID();
}
