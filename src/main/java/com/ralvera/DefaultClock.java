package com.ralvera;

/** The device's clock: android.os.SystemClock.elapsedRealtime(). */
public final class DefaultClock implements Clock {
    @Override
    public long elapsedRealtime() {
        return android.os.SystemClock.elapsedRealtime();
    }
}
