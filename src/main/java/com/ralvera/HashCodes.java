package com.ralvera;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Hash code from an object's instance fields, matching an equals that compares those fields.
 */
public final class HashCodes {
    private HashCodes() {
    }

    public static int of(Object object) {
        return HashCodeBuilder.reflectionHashCode(object);
    }
}
