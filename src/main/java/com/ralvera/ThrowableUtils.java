package com.ralvera;

import org.apache.commons.lang3.exception.ExceptionUtils;

import java.util.List;

/**
 * Messages and cause chains of throwables.
 */
public final class ThrowableUtils {
    private ThrowableUtils() {
    }

    /** The throwable first, then each cause in turn. */
    public static List<Throwable> causeChain(Throwable t) {
        return ExceptionUtils.getThrowableList(t);
    }

    /** Class name and message, e.g. "java.io.IOException: closed". */
    public static String getMessage(Throwable t) {
        return String.valueOf(t);
    }

    public static String describe(Throwable t) {
        return GeneralUtils.describeThrowable(t);
    }

    public static String describeThrowable(Throwable t) {
        return GeneralUtils.describeThrowable(t);
    }
}
