/*
 * Defines the X-SIGNED-COOKIE SASL mechanism, whose authentication text is the bytes of the
 * inherited password field. signedCookieResponse builds the string signed-data="D",sign="S" from a
 * token's data D and signature S.
 */
package com.ralvera;

import javax.security.auth.callback.CallbackHandler;

import org.jivesoftware.smack.sasl.SASLMechanism;
import com.ralvera.core.connection.AuthToken;

/**
 * SASL X-SIGNED-COOKIE mechanism
 */
public final class SignedCookieSaslMechanism extends SASLMechanism {

    public static String signedCookieResponse(AuthToken auth) {
        return String.format("signed-data=\"" + auth.getUnSsData() + "\",sign=\"" + auth.getUnSsSign() + "\"");
    }

    @Override
    protected void authenticateInternal(CallbackHandler cbh) {
    }

    @Override
    public int getPriority() {
        // Smack prefers mechanisms with lower priority values.
        return 0;
    }

    @Override
    public void checkIfSuccessfulOrThrow() {
        // Do nothing here
    }

    @Override
    protected byte[] getAuthenticationText() {
        return toBytes(password);
    }

    @Override
    public String getName() {
        return "X-SIGNED-COOKIE";
    }

    @Override
    protected SASLMechanism newInstance() {
        // Smack takes a fresh copy through this method for each authentication.
        return new SignedCookieSaslMechanism();
    }
}
