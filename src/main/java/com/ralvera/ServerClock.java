/*
 * Reads current local and server time and converts timestamps between the two clocks.
 */
package com.ralvera;

public interface ServerClock {

    long getLocalTime();

    long toServerTime(long local);

    long getServerTime();

    long toLocalTime(long server);

}
