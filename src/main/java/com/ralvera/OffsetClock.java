/*
 * Keeps the difference between the local and server clocks in milliseconds, set from one server
 * timestamp. Conversions subtract or add it. It starts at 0, so server time equals local time
 * until the first update.
 */
package com.ralvera;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OffsetClock implements OffsetUpdater, ServerClock {
    private static final Logger LOG = LoggerFactory.getLogger(OffsetClock.class);

    /**
     * Each update replaces the whole value, so a concurrent reader sees either the old offset or
     * the new one.
     */
    private final AtomicReference<Long> offsetRef = new AtomicReference<>(0L);

    @Override
    public final long getLocalTime() {
        // Server time plus offset, which is the system clock whatever the offset.
        return System.currentTimeMillis();
    }

    @Override
    public final long toServerTime(long local) {
        return local - getOffset();
    }

    @Override
    public final long getServerTime() {
        return System.currentTimeMillis() - getOffset();
    }

    @Override
    public final long toLocalTime(long server) {
        return getOffset() + server;
    }

    public final long getOffset() {
        return offsetRef.get();
    }

    @Override
    public final void updateOffset(long serverTime) {
        // Local 1,000,500 against server 1,000,000 gives an offset of 500, so later server time is
        // local time minus 500.
        final long diff = System.currentTimeMillis() - serverTime;
        offsetRef.set(diff);
        LOG.debug("Server time updated. current diff: {}", getOffset());
    }
}
