/*
 * Guava predicates for checking form input: email syntax, non-blank, non-empty, a minimum length
 * and a full regex match.
 */
package com.ralvera;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.commons.validator.routines.EmailValidator;
import com.google.common.base.Predicate;

public final class Validators {

    public static final Predicate<String> EMAIL = new Predicate<String>() {
        @Override public boolean apply(@Nonnull String email) {
            // Uses commons-validator's shared email rules.
            return EmailValidator.getInstance().isValid(email);
        }
    };

    public static final Predicate<String> NOT_BLANK = new Predicate<String>() {
        @Override public boolean apply(@Nonnull String value) {
            return StringUtils2.isNotBlank(value);
        }
    };

    public static final Predicate<String> NOT_EMPTY = new Predicate<String>() {
        @Override public boolean apply(String value) {
            return StringUtils2.isNotEmpty(value);
        }
    };

    /**
     * The test is strictly greater than 4, so "abcd" fails and "abcde" passes.
     */
    public static Predicate<String> lengthAboveFour() {
        final int minLength = 4;

        return new Predicate<String>() {
            @Override public boolean apply(String value) {
                return StringUtils2.length(value) > minLength;
            }
        };
    }

    public static Predicate<String> matchesPattern(final Pattern pattern) {
        return new Predicate<String>() {
            @Override public boolean apply(@Nonnull String value) {
                // matches() requires the whole string to match, so the pattern \d+ rejects "12a".
                return pattern.matcher(value).matches();
            }
        };
    }
}
