/*
 * Declares conversions between local and server clocks and their millisecond offset.
 */
package com.ralvera.core.connection;

public interface ServerTimeSupplier {
    long get();
    long toServerTime(long localTime);
    long toLocalTime(long serverTime);
    long getDiffMillis();

    long toLocalTime();
}
