/*
 * Measures wall-clock milliseconds between start and stop; -1 in startTime or elapsed means not
 * running or never stopped.
 */
package com.ralvera;

public final class Stopwatch {
    public long startTime = -1;
    public long elapsed = -1;

    /**
     * Records the elapsed time if running and returns it; a stop with no start returns the last
     * elapsed value, or 0 if there is none.
     */
    public long stop() {
        if (this.startTime != -1) {
            this.elapsed = System.currentTimeMillis() - this.startTime;
        }
        this.startTime = -1;

        if (this.elapsed != -1) {
            return this.elapsed;
        } else {
            return this.startTime != -1 ? (System.currentTimeMillis() - this.startTime) : 0;
        }
    }

    public void start() {
        this.startTime = System.currentTimeMillis();
    }

    /** Milliseconds since start, or the last stopped time when not running. */
    public long elapsed() {
        return this.startTime != -1 ? (System.currentTimeMillis() - this.startTime) : Math.max(this.elapsed, 0);
    }

    public void reset() {
        this.startTime = -1;
        this.elapsed = -1;
    }
}
