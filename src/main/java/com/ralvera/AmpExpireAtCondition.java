/*
 * Supplies an AMP "expire-at" condition whose value is the caller's string passed through
 * unchanged, so the caller must already have it in the expected UTC form.
 */
package com.ralvera;

import com.google.common.base.Preconditions;
import org.jivesoftware.smackx.amp.packet.AMPExtension;

public final class AmpExpireAtCondition implements AMPExtension.Condition {

    private static final DateFormatThreadLocal utcFormat = new DateFormatThreadLocal(
            "yyyyMMdd'T'HH:mm:ss"
    );

    private final String utcDateTime;

    public AmpExpireAtCondition(final String utcDateTime) {
        // A null value is rejected here with a NullPointerException, so getValue never returns
        // null.
        this.utcDateTime = Preconditions.checkNotNull(utcDateTime, "Can't create AMPExpireAtCondition with null utcDateTime");
    }

    @Override
    public final String getName() {
        return "expire-at";
    }

    @Override
    public final String getValue() {
        return utcDateTime;
    }
}
