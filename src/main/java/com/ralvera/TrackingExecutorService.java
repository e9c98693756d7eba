/*
 * Wraps a plain Executor as an ExecutorService that counts tasks handed over but not yet finished.
 * Each task is wrapped so that finishing, normally or by exception, decrements the count. Once
 * shutdown has been called and the count reaches zero, the service is terminated and
 * awaitTermination waiters are woken through condition. shutdown only refuses new tasks; tasks
 * already handed over keep running.
 */
package com.ralvera;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class TrackingExecutorService extends AbstractExecutorService {

	public TrackingExecutorService(Executor delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		long nanos = unit.toNanos(timeout);
		lock.lock();
		
		try {
			// isTerminated is rechecked after every wake-up. Because awaitNanos returns the
			// remaining time, repeated spurious wake-ups still end once it drops to zero or below.
			while (!isTerminated()) {
				if (nanos <= 0) {
					return false;
				}
				nanos = condition.awaitNanos(nanos);
			}
			return true;
			
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void execute(final Runnable command) {
		if (isShutdown())
			throw new RejectedExecutionException("Executor already shutdown");

		// The task is counted before it is handed over, so one that finishes at once cannot drive
		// the count below zero. If the delegate rejects it, onTaskFinished undoes the count and
		// the exception is rethrown.
		runningCount.incrementAndGet();
		
		try {
			delegate.execute(new Runnable() {
				@Override
				public void run() {
					try {
						command.run();
					} finally {
						onTaskFinished();
					}
				}
			});

		} catch (RejectedExecutionException e) {
			onTaskFinished();
			throw e;
		}
	}

	@Override
	public boolean isShutdown() {
		return shutdownFlag.get();
	}

	@Override
	public boolean isTerminated() {
		return isQuiescent(runningCount.get());
	}

	@Override
	public void shutdown() {
		shutdownFlag.set(true);
	}

	@Override
	public List<Runnable> shutdownNow() {
		shutdown();
		// Tasks are passed straight to the delegate and never queued here, so there are no waiting
		// tasks to return.
		return  Collections.emptyList();
	}

	private final AtomicInteger runningCount = new AtomicInteger();

	private final AtomicBoolean shutdownFlag = new AtomicBoolean(false);

	private final Lock lock = new ReentrantLock();
	private final Condition condition = lock.newCondition();
	private final Executor delegate;

	private boolean isQuiescent(int runningCount) {
			return shutdownFlag.get() && runningCount == 0;
	}
	
	private void onTaskFinished() {
		if (isQuiescent(runningCount.decrementAndGet())) {
			lock.lock();
			try {
				condition.signalAll();
			} finally {
				lock.unlock();
			}
		}
	}

}
