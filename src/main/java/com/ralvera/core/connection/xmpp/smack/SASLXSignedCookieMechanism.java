package com.ralvera.core.connection.xmpp.smack;

import com.ralvera.core.connection.AuthToken;

import com.ralvera.utils.CodeStyle;

import java.nio.charset.Charset;

import javax.security.auth.callback.CallbackHandler;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.sasl.SASLMechanism;

/**
 * SASL mechanism that sends the caller's password string, Base64-encoded, as the initial response
 * of the X-SIGNED-COOKIE auth stanza.
 */
public class SASLXSignedCookieMechanism extends SASLMechanism {
    public static final String NAME = "X-SIGNED-COOKIE";

    private String currentAuthToken;

    public SASLXSignedCookieMechanism() {
        super();
    }

    /**
     * Builds the value to pass as the password, e.g. signed-data="D",sign="S" for data D and sign
     * S.
     */
    public static String createPasswordToken(AuthToken authToken) {
        return String.format("signed-data=\"" + authToken.getUnSsData() + "\",sign=\"" + authToken.getUnSsSign() + "\"");
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Smack 4.1 sends the auth stanza itself, with this text Base64-encoded on one line; with a
     * null, empty or blank token the response is empty.
     */
    @Override
    protected byte[] getAuthenticationText() {
        return StringUtils.isNotBlank(currentAuthToken) ? currentAuthToken.getBytes(Charset.defaultCharset()) : null;
    }

    @Override
    protected void authenticateInternal() {
        // The login and host are ignored; only the password token is sent.
        currentAuthToken = password;
    }

    @Override
    protected void authenticateInternal(CallbackHandler callbackHandler) {
        CodeStyle.noop("The token comes as the password only");
    }

    /**
     * 0 puts this mechanism first in Smack's preference list, so it is tried before the built-in
     * ones the server also offers.
     */
    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public void checkIfSuccessfulOrThrow() {
        CodeStyle.noop();
    }

    @Override
    protected SASLMechanism newInstance() {
        return new SASLXSignedCookieMechanism();
    }
}
