package com.ralvera;

/** Milliseconds since boot, including deep sleep (a test may substitute its own). */
public interface Clock {
    long elapsedRealtime();
}
