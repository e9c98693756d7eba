/*
 * Supplies an AMP "deliver" condition for Smack's AMPExtension, with the value limited to the five
 * enum constants. getValue returns the constant's name as declared, so the lowercase constant
 * names are the exact condition text.
 */
package com.ralvera.core.connection.xmpp.smack.extension.amp;

import org.jivesoftware.smackx.amp.packet.AMPExtension;

import static com.ralvera.Checks.checkNotNull;

/**
 * Special case of AMPExtension.Condition
 */
public final class AMPDeliveryCondition implements AMPExtension.Condition {

    public enum Value {
        direct,
        forward,
        gateway,
        none,
        stored
    }

    public final Value value;

    public AMPDeliveryCondition(Value value) {
        // A null value is rejected here, so getValue can call toString without a check.
        this.value = checkNotNull(value, "Can't create AMPDeliveryCondition with null value");
    }

    @Override
    public final String getName() {
        return "deliver";
    }

    @Override
    public final String getValue() {
        return value.toString();
    }
}
