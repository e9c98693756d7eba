/*
 * Estimates download bitrate from transfer events. onTransferStart and onTransferEnd bracket a
 * measuring window, and addBytes accumulates that window's bytes. Each end feeds the window's bits
 * per second into a SlidingPercentile together with the square root of the byte count. getEstimate
 * reports the percentile capped at maxEstimate, and all methods synchronize on the instance.
 */
package com.ralvera;

import android.os.Handler;

import com.google.common.base.Preconditions;

public final class BandwidthMeter implements com.google.android.exoplayer.upstream.BandwidthMeter {

    private final SlidingPercentile estimator;
    public long maxEstimate = Long.MAX_VALUE;
    private final Handler handler = null;
    private final com.google.android.exoplayer.upstream.BandwidthMeter.EventListener listener = null;
    private final Clock clock;

    private long bitrateEstimate;
    private int activeCount;
    private long startTimeMs;
    private long bytesSinceStart;

    public BandwidthMeter() {
        this(new DefaultClock());
    }

    private BandwidthMeter(Clock clock) {
        this.clock = clock;
        this.estimator = new SlidingPercentile();
        // -1 means no estimate yet, and it stays until a window of positive length has ended.
        bitrateEstimate = -1L;
    }

    @Override
    public final synchronized long getEstimate() {
        return Math.min(bitrateEstimate, maxEstimate);
    }

    @Override
    public final synchronized void addBytes(int bytes) {
        this.bytesSinceStart += (long) bytes;
    }

    @Override
    public final synchronized void onTransferStart() {
        // With overlapping transfers only the first starts the clock, so the window spans them
        // all.
        if (activeCount == 0) {
            startTimeMs = clock.elapsedRealtime();
        }
        activeCount++;
    }

    @Override
    public final synchronized void onTransferEnd() {
        Preconditions.checkState(activeCount > 0);
        long nowMs = clock.elapsedRealtime();
        int elapsedMs = (int) (nowMs - startTimeMs);
        if (elapsedMs > 0) {
            // The math is done on integers before the float conversion: 500,000 bytes over 2,000
            // ms gives 500000 * 8000 / 2000 = 2,000,000 bits per second.
            float bitsPerSecond = bytesSinceStart * 8000L / elapsedMs;
            estimator.addSample((int) Math.sqrt(bytesSinceStart), bitsPerSecond);
            float bitrateEstimateFloat = estimator.getPercentile();
            bitrateEstimate = Float.isNaN(bitrateEstimateFloat) ? -1L : (long) bitrateEstimateFloat;
            if (handler != null && listener != null) {
                final int finalElapsedMs = elapsedMs;
                final long finalBytesSinceStart = bytesSinceStart;
                final long finalBitrateEstimate = bitrateEstimate;
                handler.post(new BandwidthMeterRunnable(this, finalElapsedMs, finalBytesSinceStart, finalBitrateEstimate));
            }
        }
        // Bytes reset at every end, and if other transfers are still active their window restarts
        // now.
        bytesSinceStart = 0;
        activeCount--;
        if (activeCount > 0) {
            startTimeMs = nowMs;
        }
    }
}
