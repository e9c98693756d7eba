package com.ralvera;

/**
 * The form a person's name is shown in: without surrounding blanks, and empty rather than null.
 */
public final class NameFormatter {
    private NameFormatter() {
    }

    public static String format(String name) {
        return StringUtils2.trimToEmpty(name);
    }
}
