/*
 * Base for long-valued ids, typed by its own subclass so that compareWith takes only the same
 * kind. It supplies ordering, equality by value, a hash that folds 64 bits into 32, decimal
 * toString and JSON output as the raw number.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonValue;

import javax.annotation.Nonnull;

public class NumericId<T extends NumericId<T>> implements Comparable<Object> {
    private final long value;

    protected NumericId(final long value) {
        this.value = value;
    }

    public final int compareWith(@Nonnull final T other) {
        return GeneralUtils.compareLongs(value, other.toLong());
    }

    public final boolean isPositive() {
        return this.value > 0;
    }

    @Override
    public int compareTo(@Nonnull final Object o) {
        return compareWith((T) o);
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof NumericId<?> ? value == ((NumericId<?>) obj).toLong() : super.equals(obj);
    }

    @Override
    public int hashCode() {
        // XORs the high 32 bits into the low 32, the same folding Long.hashCode uses.
        return (int) (value ^ (value >>> 32));
    }

    @JsonValue
    public long toLong() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
