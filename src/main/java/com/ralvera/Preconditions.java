package com.ralvera;

import java.io.File;

/**
 * The app's own preconditions (Guava's Preconditions has none of these); Guava-named ones delegate.
 */
public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T reference) {
        return com.google.common.base.Preconditions.checkNotNull(reference);
    }

    public static void checkArgument(boolean expression) {
        com.google.common.base.Preconditions.checkArgument(expression);
    }

    public static <T> T requireNonNull(T reference) {
        return checkNotNull(reference);
    }

    public static void check(boolean expression) {
        com.google.common.base.Preconditions.checkState(expression);
    }

    public static void checkTrue(boolean expression) {
        check(expression);
    }

    public static String checkNotEmpty(String s) {
        checkArgument(s != null && !s.isEmpty());
        return s;
    }

    public static String checkNotBlank(String s) {
        checkArgument(s != null && !s.trim().isEmpty());
        return s;
    }

    public static String normalize(String s) {
        return checkNotNull(s).trim();
    }

    public static int checkRange(int min, int max, int value) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(value + " is not in [" + min + ", " + max + "]");
        }
        return value;
    }

    public static <T> T checkInstanceOf(Class<T> type, Object value) {
        checkArgument(type.isInstance(value));
        return type.cast(value);
    }

    public static File prepare(File dest) {
        File parent = checkNotNull(dest).getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IllegalStateException("Can't create " + parent);
        }
        return dest;
    }
}
