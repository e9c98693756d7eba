package com.ralvera;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Random strings of ASCII letters and digits, or of the given characters.
 */
public final class RandomStrings {
    private RandomStrings() {
    }

    public static String generate(int length) {
        return RandomStringUtils.randomAlphanumeric(length);
    }

    public static String generate(int length, String chars) {
        return RandomStringUtils.random(length, chars);
    }
}
