package com.ralvera.android.app.gcm.parser;

/**
 * One argument of a push payload: the value sent as "arg_i" and its two-bit template code.
 */
public final class PayloadArgument {
    public final String value;
    public final String template;

    public PayloadArgument(String value, String template) {
        this.value = value;
        this.template = template;
    }

    public String valueOr(String fallback) {
        return value == null ? fallback : value;
    }

    @Override
    public String toString() {
        return value;
    }
}
