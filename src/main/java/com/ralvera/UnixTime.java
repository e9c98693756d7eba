/*
 * Wraps a millisecond instant that JSON reads and writes as whole Unix seconds. fromSeconds
 * multiplies by 1000 and getSeconds divides with truncation, so serialization and toString lose
 * sub-second precision.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.concurrent.TimeUnit;

public final class UnixTime implements Comparable<Object> {
    public final long millis;

    @JsonIgnore
    private UnixTime(final long millis) {
        this.millis = millis;
    }

    public static UnixTime now() {
        return ofMillis(System.currentTimeMillis());
    }

    public static UnixTime ofMillis(final long millis) {
        return new UnixTime(millis);
    }

    @JsonCreator
    public static UnixTime fromSeconds(final long seconds) {
        // TimeUnit conversion saturates at Long.MIN_VALUE or Long.MAX_VALUE rather than
        // overflowing.
        return ofMillis(TimeUnit.MILLISECONDS.convert(seconds, TimeUnit.SECONDS));
    }

    @JsonValue
    public long getSeconds() {
        // Truncates toward zero: 1999 ms gives 1 second, and -1500 ms gives -1.
        return TimeUnit.SECONDS.convert(millis, TimeUnit.MILLISECONDS);
    }

    public long elapsedMillis() {
        // Negative when the instant lies in the future.
        return System.currentTimeMillis() - millis;
    }

    @Override
    public int compareTo(final Object o) {
        return GeneralUtils.compareLongs(millis, ((UnixTime) o).millis);
    }

    @Override
    public boolean equals(final Object obj) {
        return (obj instanceof UnixTime) ? (millis == ((UnixTime) obj).millis) : super.equals(obj);
    }

    @Override
    public int hashCode() {
        return HashCodes.of(this);
    }

    @Override
    public String toString() {
        return String.valueOf(getSeconds());
    }
}
