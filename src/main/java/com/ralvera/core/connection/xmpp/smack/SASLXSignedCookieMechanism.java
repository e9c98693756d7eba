package com.ralvera.core.connection.xmpp.smack;

import com.ralvera.core.connection.AuthToken;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.Base64;

/**
 * SASL mechanism that sends the caller's password string, Base64-encoded, as the initial response
 * of the X-SIGNED-COOKIE auth stanza.
 */
public class SASLXSignedCookieMechanism extends SASLMechanism {
    public static final String NAME = "X-SIGNED-COOKIE";

    private String currentAuthToken;

    public SASLXSignedCookieMechanism(SASLAuthentication saslAuthentication) {
        super(saslAuthentication);
    }

    /**
     * Builds the value to pass as the password, e.g. signed-data="D",sign="S" for data D and sign
     * S.
     */
    public static String createPasswordToken(AuthToken authToken) {
        return String.format("signed-data=\"" + authToken.getUnSsData() + "\",sign=\"" + authToken.getUnSsSign() + "\"");
    }

    @Override
    protected String getName() {
        return NAME;
    }

    @Override
    protected void authenticate() {
        // With a null, empty or blank token no stanza is sent at all.
        if (StringUtils.isNotBlank(currentAuthToken)) {
            // DONT_BREAK_LINES keeps the encoded token on one line inside the stanza.
            final String authString = Base64.encodeBytes(currentAuthToken.getBytes(Charset.defaultCharset()), Base64.DONT_BREAK_LINES);
            final AuthMechanism stanza = new AuthMechanism(getName(), authString);
            getSASLAuthentication().send(stanza);
        }
    }

    @Override
    public void authenticate(String login, String host, String password) throws IOException, XMPPException {
        // The login and host are ignored; only the password token is sent.
        currentAuthToken = password;
        authenticate();
    }
}
