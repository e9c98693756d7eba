/*
 * Supplies a wait interval together with the time unit it is measured in.
 */
package com.ralvera;

import java.util.concurrent.TimeUnit;

public interface BackOff {
	int getInterval();
	TimeUnit getTimeUnit();
}
