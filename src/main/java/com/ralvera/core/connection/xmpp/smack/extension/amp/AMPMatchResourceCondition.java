/*
 * Supplies an AMP "match-resource" condition for Smack's AMPExtension, with the value limited to
 * three enum constants. Each constant's name, exactly as declared, is the condition text returned
 * by getValue.
 */
package com.ralvera.core.connection.xmpp.smack.extension.amp;

import org.jivesoftware.smackx.amp.packet.AMPExtension;

import static com.ralvera.Checks.checkNotNull;

/**
 * Special case of AMPExtension.Condition for match-resource
 */
public final class AMPMatchResourceCondition implements AMPExtension.Condition {
    public enum Value {
        any,
        exact,
        other
    }

    private final Value value;

    public AMPMatchResourceCondition(Value value) {
        // A null value is rejected here, so getValue can call toString without a check.
        this.value = checkNotNull(value, "Can't create AMPMatchResourceCondition with null value");
    }

    @Override
    public final String getName() {
        return "match-resource";
    }

    @Override
    public final String getValue() {
        return value.toString();
    }
}
