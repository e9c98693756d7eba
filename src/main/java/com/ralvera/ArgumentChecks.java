package com.ralvera;

import org.apache.commons.lang3.Validate;

/**
 * commons-lang3's Validate (notNull, notBlank, isTrue, inclusiveBetween ...) with the app's checks.
 */
public class ArgumentChecks extends Validate {

    public static void check(boolean expression) {
        isTrue(expression);
    }

    public static <T> T checkNotNull(T reference) {
        return notNull(reference);
    }

    public static <T> T checkNotNull(T reference, String message) {
        return notNull(reference, message);
    }
}
