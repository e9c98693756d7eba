/*
 * Picks a StrictMode setup from the user's flags, records it in currentPolicy, and times tasks so
 * that any task over 100 ms is logged and noted as a slow call. StrictMode reports noteSlowCall
 * only under a thread policy that detects custom slow calls, which here is the STRICT one.
 */
package com.ralvera.android.config;

import android.os.StrictMode;

import com.ralvera.Exceptions;
import com.ralvera.Preconditions;
import com.ralvera.Stopwatch;
import com.ralvera.UserInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ResponsivenessPolicy {

	private static final Logger LOG = LoggerFactory.getLogger(ResponsivenessPolicy.class);

	public static enum Type {STRICT, LAX, NONE}


	/**
	 * Carries no message. A caller creates one at its own site and passes it to runMonitored,
	 * which logs its stack trace with a slow-task warning.
	 */
	public static final class Violation extends RuntimeException {

		private static final long serialVersionUID = -1489886145396517998L;

		public Violation() {
			super("");
		}
	}


	/**
	 * Always throws, because the class holds only static members.
	 */
	private ResponsivenessPolicy() {
		throw Exceptions.unsupported("STUB!");
	}


	private final static String describeRunnable(Runnable task) {
		String taskName;
		try {
			taskName = task.getClass().getName();
		} catch (Throwable e) {
			throw e;
		}
		return taskName;
	}

	public static Type currentPolicy = Type.NONE;

	public static void applyPolicy(UserInfo userInfo) {
		Type policyType;
		// The exemption is checked first, so an exempt developer or tester gets NONE.
		if (userInfo.exempt) {
			policyType = Type.NONE;
		} else if (userInfo.developer || userInfo.isTester()) {
			policyType = Type.LAX;
		} else {
			policyType = Type.STRICT;
		}

		LOG.debug("Responsiveness policy is {}", policyType);
		currentPolicy = Preconditions.checkNotNull(policyType);
		switch (policyType) {
			case STRICT:
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
						.detectAll()
						.detectCustomSlowCalls()
						.penaltyLog()
						.build());
				StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
						.detectAll()
						.penaltyLog()
						.build());
				break;
			case LAX:
				StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
				StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
				break;
			// NONE leaves whatever StrictMode policies are already set.
			case NONE:
				break;
		}
	}


	public static void runMonitored(Runnable task, ResponsivenessPolicy.Violation callerStack) {
		Stopwatch taskTimer = new Stopwatch();
		taskTimer.start();
		try {
			task.run();
		} finally {
			// Measured in finally, so a task that throws is still timed and reported before the
			// exception propagates. A 150 ms task is reported; a 100 ms task is not.
			long elapsed = taskTimer.stop();
			if (elapsed > 100) {

				final String taskName = describeRunnable(task);
				String msg = taskName + ", lasted for " + elapsed + " ms";
				StrictMode.noteSlowCall(msg);

				LOG.warn(msg + ". Task stacktrace:", callerStack);
			}
		}
	}


}
