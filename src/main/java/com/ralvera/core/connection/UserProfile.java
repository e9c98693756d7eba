package com.ralvera.core.connection;

import com.ralvera.core.type.UAccountID;

import java.net.URI;

/**
 * Credentials and endpoint for one user session.
 */
public interface UserProfile {
    UAccountID getAccountID();
    String getLogin();
    String getPassword();
    URI getServerUri();
    boolean isValidCertsRequired();
    String getSessionID();
    String getResourceID();
}
