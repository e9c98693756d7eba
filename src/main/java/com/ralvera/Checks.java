package com.ralvera;

import java.util.Date;
import java.util.List;

/**
 * The app's argument and state checks, on top of Guava's Preconditions.
 */
public final class Checks {
    private Checks() {
    }

    public static <T> T checkNotNull(T reference) {
        return com.google.common.base.Preconditions.checkNotNull(reference);
    }

    public static <T> T checkNotNull(T reference, Object errorMessage) {
        return com.google.common.base.Preconditions.checkNotNull(reference, errorMessage);
    }

    public static <T> T checkNotNull(T reference, String errorMessageTemplate, Object... errorMessageArgs) {
        return com.google.common.base.Preconditions.checkNotNull(reference, errorMessageTemplate, errorMessageArgs);
    }

    public static <T> T notNull(T reference) {
        return checkNotNull(reference);
    }

    public static <T> T notNull(T reference, Object errorMessage) {
        return checkNotNull(reference, errorMessage);
    }

    public static void checkArgument(boolean expression) {
        com.google.common.base.Preconditions.checkArgument(expression);
    }

    public static void checkArgument(boolean expression, Object errorMessage) {
        com.google.common.base.Preconditions.checkArgument(expression, errorMessage);
    }

    public static void checkState(boolean expression) {
        com.google.common.base.Preconditions.checkState(expression);
    }

    public static void checkState(boolean expression, Object errorMessage) {
        com.google.common.base.Preconditions.checkState(expression, errorMessage);
    }

    public static String checkNotEmpty(String s) {
        return checkNotEmpty(s, "String must not be null or empty");
    }

    public static String checkNotEmpty(String s, Object errorMessage) {
        checkArgument(s != null && !s.isEmpty(), errorMessage);
        return s;
    }

    public static <T> T checkInstance(Class<T> type, Object value) {
        checkArgument(type.isInstance(value), value + " is not a " + type.getName());
        return type.cast(value);
    }

    public static Date checkedDate(Date date) {
        return checkNotNull(date, "Date must not be null");
    }

    public static String checkedString(String s) {
        return checkNotEmpty(s);
    }

    public static void checkHasIndex(List<?> list, int index) {
        com.google.common.base.Preconditions.checkElementIndex(index, checkNotNull(list).size());
    }

    public static <T> T verify(T reference) {
        return checkNotNull(reference);
    }
}
