package com.ralvera;

/**
 * How far a transfer is: the count done of the total; getValue() is the fraction 0..1.
 */
public final class Progress {
    public final long current;
    public final long total;

    public Progress(long current, long total) {
        this.current = current;
        this.total = total;
    }

    public double getValue() {
        return total > 0 ? Math.min(1.0, (double) current / total) : 0.0;
    }

    @Override
    public String toString() {
        return current + "/" + total;
    }
}
