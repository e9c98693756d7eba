/*
 * Holds one transfer window's elapsed milliseconds, byte count and resulting estimate for posting
 * to a handler; run performs no action.
 */
package com.ralvera;

final class BandwidthMeterRunnable implements Runnable {

    final BandwidthMeter owner;
    final int elapsed;
    final long bytes;
    final long bitrate;

    BandwidthMeterRunnable(BandwidthMeter owner, int elapsedMs, long totalBytes, long estimate) {
        this.owner = owner;
        elapsed = elapsedMs;
        bytes = totalBytes;
        bitrate = estimate;
    }

    @Override
    public final void run() {
    }
}
