/*
 * Holds one snapshot of transmitted and received byte totals from TrafficStats, either for the
 * whole device or for one uid. The values are read once, when the object is built.
 */
package com.ralvera;

import android.net.TrafficStats;

public final class TrafficCounters {
    public final long txBytes;
    public final long rxBytes;

    public TrafficCounters() {
        this(TrafficStats.getTotalTxBytes(), TrafficStats.getTotalRxBytes());
    }

    public TrafficCounters(int uid) {
        this(TrafficStats.getUidTxBytes(uid), TrafficStats.getUidRxBytes(uid));
    }

    private TrafficCounters(long txBytes, long rxBytes) {
        this.txBytes = txBytes;
        this.rxBytes = rxBytes;
    }
}
