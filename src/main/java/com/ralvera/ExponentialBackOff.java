/*
 * Produces growing, randomized delays in milliseconds. Each getInterval returns a random value
 * around the current interval and then grows the stored interval by multiplier, up to maxInterval.
 * reset returns to initialInterval. The stored interval advances through one compare-and-set, so
 * when two calls race, only one growth step lands.
 */
package com.ralvera;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ExponentialBackOff implements BackOff {

	public ExponentialBackOff(int initialInterval, double randomizationFactor, double multiplier, int maxInterval) {
		currentInterval.set(initialInterval);
		this.initialInterval = initialInterval;
		this.randomizationFactor = randomizationFactor;
		this.multiplier = multiplier;
		this.maxInterval = maxInterval;

		ArgumentChecks.check(initialInterval > 0);
		ArgumentChecks.check(0 <= randomizationFactor && randomizationFactor < 1);
		ArgumentChecks.check(multiplier >=	 1);
		ArgumentChecks.check(maxInterval >= initialInterval);
	}

	/**
	 * The defaults are a 500 ms start, ±50% jitter, growth by 1.5 and a one-minute cap.
	 */
	public ExponentialBackOff() {
		this(500, 0.5, 1.5, 60 * 1000);
	}

	@Override
	public int getInterval() {

		// Worked example with the defaults and current 500: delta is 250, minInterval is 250 and
		// valueRange is 501, so the result lies in 250..750. Since 500 < 60000 / 1.5 = 40000, the
		// stored interval becomes 750.
		int current = currentInterval.get();
		// random value within +/- randomizationFactor around the current interval
		double delta = randomizationFactor * current;
		double minInterval = (current - delta);
		double valueRange = (current + delta - minInterval + 1);
		int randomValue = (int) (minInterval + (Math.random() * valueRange));

		int next;

		// Comparing against maxInterval / multiplier before multiplying keeps the stored interval
		// from ever exceeding maxInterval.
		if (current >= (maxInterval / multiplier))
			next = maxInterval;

		else
			next = (int) (current * multiplier);

		// only one attempt: a concurrent update wins
		currentInterval.compareAndSet(current, next);

		return randomValue;
	}

	@Override
	public TimeUnit getTimeUnit() {
		return TimeUnit.MILLISECONDS;
	}

	@Override
	public String toString() {
		return "ExponentialBackOffTimer(" + currentInterval.get() + ")";
	}

	public void reset() {
		currentInterval.set(initialInterval);
	}

	private final int initialInterval;
	private final double randomizationFactor;
	private final double multiplier;
	private final int maxInterval;

	private final AtomicInteger currentInterval = new AtomicInteger();

	/**
	 * Holds the four constructor settings as public fields, which toString prints.
	 */
	public static final class Builder {
		public int initialInterval;
		public double randomizationFactor;
		public double multiplier;
		public int maxInterval;

		@Override
		public String toString() {
			return "ExponentialBackOffTimer.Builder(initialInterval=" + initialInterval + ", randomizationFactor=" + randomizationFactor + ", multiplier=" + multiplier + ", maxInterval=" + maxInterval + ")";
		}
	}
}
