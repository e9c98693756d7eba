/*
 * Produces identifiers of the form prefix-salt-number. The salt is fixed for each generator, and
 * the trailing number comes from getNextID in the IdGenerator2 base.
 */
package com.ralvera;

import com.google.common.base.Supplier;

/**
 * Generates identifiers
 *
 * Format: <prefix>-<salt>-<next id>
 */
public final class IdGenerator extends IdGenerator2 implements Supplier<String> {
    /**
     * Lowercase a to z followed by digits 0 to 9, 36 characters in all.
     */
    private static final String ASCII_LETTERS_AND_NUMBERS = charsRange('a', 'z') + charsRange('0', '9');

    private static String charsRange(final char start, final char end) {
        final StringBuilder builder = new StringBuilder(end - start);
        for (char ch = start; ch <= end; ch++) {
            builder.append(ch);
        }
        return builder.toString();
    }

    private final String prefix;
    private final String salt;

    public IdGenerator(final String prefix) {
        this(prefix, 8);
    }

    public IdGenerator(final String prefix, final int saltLength) {
        // A requested salt shorter than 8 is raised to 8, so new IdGenerator("req", 4) still gets
        // an 8-character random salt.
        this(prefix, RandomStrings.generate(Math.max(saltLength, 8), ASCII_LETTERS_AND_NUMBERS));
    }

    public IdGenerator(final String prefix, final String salt) {
        this.prefix = Checks.checkNotNull(prefix);
        this.salt = Checks.checkNotNull(salt);
    }

    @Override
    public String get() {
        // For prefix "cmd" this yields "cmd-", then the salt, "-", and the next number.
        return prefix + '-' + salt + '-' + getNextID();
    }
}
