package com.ralvera.core.connection.xmpp.smack.extension.amp;

import com.ralvera.utils.ThreadLocalDateFormat;

import java.util.Date;

import org.apache.commons.lang3.Validate;
import org.jivesoftware.smack.Connection;

public class AMPExpireAtCondition implements AMPExtension.Condition {

    public static final String NAME = "expire-at";
    private static final ThreadLocalDateFormat dateFormat = new ThreadLocalDateFormat("yyyyMMdd'T'HH:mm:ss");

    private final String value;

    public static boolean isSupported( Connection connection ) {
        return AMPManager.isConditionSupported(connection, NAME);
    }

    public AMPExpireAtCondition(Date utcDateTime) {

        this(dateFormat.get().format(Validate.notNull(utcDateTime,
                "Can't create AMPExpireAtCondition with null utcDateTime")));
    }

    public AMPExpireAtCondition(String utcDateTime) {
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
