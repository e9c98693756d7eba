/*
 * Advanced Message Processing "expire-at" condition whose value is a timestamp string, either
 * given directly or formatted from a Date. isSupported asks the server through Smack's AMPManager
 * whether it advertises this condition.
 */
package com.ralvera.core.connection.xmpp.smack.extension.amp;

import java.util.Date;

import org.apache.commons.lang3.Validate;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.amp.AMPManager;
import org.jivesoftware.smackx.amp.packet.AMPExtension;
import com.ralvera.DateFormatThreadLocal;

public class AMPExpireAtCondition implements AMPExtension.Condition {

    public static final String NAME = "expire-at";
    /**
     * The pattern gives an eight-digit date, a literal T, then hours, minutes and seconds
     * separated by colons, and each use takes the formatter from dateFormat.get().
     */
    private static final DateFormatThreadLocal dateFormat = new DateFormatThreadLocal("yyyyMMdd'T'HH:mm:ss");

    private final String value;

    public static boolean isSupported( XMPPConnection connection ) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        // AMPManager here resolves to the imported Smack class, which shadows the class of that
        // name in this package.
        return AMPManager.isConditionSupported(connection, NAME);
    }

    public AMPExpireAtCondition(Date utcDateTime) {

        // A null Date fails here with NullPointerException before any formatting.
        this(dateFormat.get().format(Validate.notNull(utcDateTime,
                "Can't create AMPExpireAtCondition with null utcDateTime")));
    }

    public AMPExpireAtCondition(String utcDateTime) {
        // The string is stored as given, and its format is not checked.
        this.value = Validate.notNull(utcDateTime,
                "Can't create AMPExpireAtCondition with null utcDateTime");
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getValue() {
        return value;
    }
}
