/*
 * Wraps a millisecond instant that JSON reads and writes as text in the form yyyy-MM-dd HH:mm:ss,
 * through per-thread date formatters. fromString also accepts the 23-character form with
 * milliseconds, but toString drops them, so a round trip through JSON loses sub-second precision.
 * Ordering and equality compare millis.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.text.ParseException;
import java.util.Date;

import javax.annotation.Nonnull;
import com.google.common.base.Function;

public final class Timestamp implements Comparable<Object> {
    public static final Function<Date, Timestamp> FROM_DATE = new Function<Date, Timestamp>() {
        @Override
        public Timestamp apply(@Nonnull final Date input) {
            return Timestamp.ofDate(input);
        }
    };
    private static final UtcDateFormatThreadLocal SECONDS_FORMAT = new UtcDateFormatThreadLocal("yyyy-MM-dd HH:mm:ss");
    public static final UtcDateFormatThreadLocal MILLIS_FORMAT = new UtcDateFormatThreadLocal("yyyy-MM-dd HH:mm:ss.SSS");

    public final long millis;

    private Timestamp(final long millis) {
        this.millis = millis;
    }

    public static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static Timestamp ofMillis(final long millis) {
        return new Timestamp(millis);
    }

    public static Timestamp ofDate(final Date date) {
        return new Timestamp(Checks.checkedDate(date).getTime());
    }

    @JsonCreator
    public static Timestamp fromString(final String value) {
        try {
            final Timestamp timestamp;
            // 23 is the length of the millisecond pattern's output; any other length, including a
            // 19-character seconds string, goes to the seconds formatter, and parse failures
            // become IllegalArgumentException.
            if (23 == value.length()) {
                timestamp = new Timestamp(MILLIS_FORMAT.get().parse(value).getTime());
            } else {
                timestamp = new Timestamp(SECONDS_FORMAT.get().parse(value).getTime());
            }
            return timestamp;
        } catch (final ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public int compareWith(final Timestamp timestamp) {
        return GeneralUtils.compareLongs(millis, timestamp.millis);
    }

    public Date toDate() {
        return new Date(millis);
    }

    public long toMillis() {
        return millis;
    }

    @Override
    public int compareTo(final Object o) {
        return compareWith((Timestamp) o);
    }

    @Override
    public boolean equals(final Object obj) {
        return (obj instanceof Timestamp) ? (millis == ((Timestamp) obj).millis) : super.equals(obj);
    }

    @Override
    public int hashCode() {
        return HashCodes.of(this);
    }

    @JsonValue
    @Override
    public String toString() {
        // Formats without milliseconds, so instants of 1500 ms and 1000 ms print the same.
        return SECONDS_FORMAT.get().format(toDate());
    }
}
