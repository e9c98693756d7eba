package com.ralvera.core.connection.xmpp.smack.extension.amp;

import static com.ralvera.Checks.checkNotNull;

/**
 * Special case of AMPExtension.Condition2 for match-resource
 */
public final class AMPMatchResourceCondition implements AMPExtension.Condition2 {
    /**
     * The constant names are sent as the condition value, so they stay lowercase and must not be
     * renamed.
     */
    public enum Value {
        any,
        exact,
        other
    }

    private final Value value;

    public AMPMatchResourceCondition(Value value) {
        this.value = checkNotNull(value, "Can't create AMPMatchResourceCondition with null value");
    }

    /**
     * Always "match-resource", the condition name this class stands for.
     */
    @Override
    public final String getName() {
        return "match-resource";
    }

    @Override
    public final String getValue() {
        return value.toString();
    }
}
