/*
 * Wraps a positive long as an account id, built from a long or a decimal string and written to
 * JSON as its number through the inherited toLong. Both factories funnel into fromLong, which
 * rejects zero and negatives, and PARSER exposes parse as a Guava Function.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonCreator;

import javax.annotation.Nonnull;
import com.google.common.base.Function;

public final class AccountId extends NumericId<AccountId> {
    public static final Function<String, AccountId> PARSER = new AccountIdParser();

    private AccountId(final long value) {
        super(value);
    }

    /** Also the ids that are JSON object keys (a room's members and their roles). */
    @JsonCreator
    public static AccountId parse(final String value) {
        // Non-numeric text throws NumberFormatException in Long.parseLong before the positivity
        // check runs.
        return fromLong(Long.parseLong(value));
    }

    @JsonCreator
    public static AccountId fromLong(final long value) {
        AccountId result = new AccountId(value);
        // Zero and negative values throw: fromLong(0) fails, while fromLong(7) returns an id.
        if (!result.isPositive()) {
            throw new IllegalArgumentException("Invalid UAccountID value " + value);
        } else {
            return result;
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else {
            return (o instanceof AccountId) && (this instanceof AccountId) && super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // Adds 59 to the inherited numeric hash; equal AccountIds share a value and so share this
        // hash.
        return super.hashCode() + 59;
    }

    static final class AccountIdParser implements Function<String, AccountId> {
        private AccountIdParser() {
        }

        @Override
        public AccountId apply(@Nonnull final String input) {
            return parse(input);
        }
    }
}
