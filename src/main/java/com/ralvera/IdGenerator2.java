/*
 * Hands out increasing long ids from an atomic counter; the first call returns 1.
 */
package com.ralvera;

import java.util.concurrent.atomic.AtomicLong;

public class IdGenerator2 {
    private final AtomicLong counter = new AtomicLong(0);

    public long getNextID() {
        return counter.incrementAndGet();
    }
}
