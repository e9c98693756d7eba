/*
 * Forwards a ListeningScheduledExecutorService obtained from getDelegate(). Guava's
 * ForwardingListeningExecutorService forwards submit and lifecycle calls through delegate(). The
 * four overridden scheduling methods go through the final *Listenable variants, which call the
 * delegate directly. As a result, every scheduling call returns the delegate's own
 * ListenableScheduledFuture.
 */
package com.ralvera;

import com.google.common.util.concurrent.ForwardingListeningExecutorService;
import com.google.common.util.concurrent.ListenableScheduledFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public abstract class ForwardingListeningScheduledExecutorService 
extends	ForwardingListeningExecutorService
implements	ListeningScheduledExecutorService
{
	/**
	 * getDelegate() is consulted on every call rather than cached, so each call reaches whatever
	 * executor it returns at that moment.
	 */
	protected abstract ListeningScheduledExecutorService getDelegate();

	@Override
	protected ListeningScheduledExecutorService delegate() {
		return getDelegate();
	}

	public final ListenableScheduledFuture<?> scheduleAtFixedRateListenable(Runnable command, long initialDelay, long period, TimeUnit unit) {
		return getDelegate().scheduleAtFixedRate(command, initialDelay, period, unit);
	}

	public final ListenableScheduledFuture<?> scheduleListenable(Runnable command, long delay, TimeUnit unit) {
		return getDelegate().schedule(command, delay, unit);
	}

	public final <V> ListenableScheduledFuture<V> scheduleListenable(Callable<V> callable, long delay, TimeUnit unit) {
		return getDelegate().schedule(callable, delay, unit);
	}

	public final ListenableScheduledFuture<?> scheduleWithFixedDelayListenable(Runnable command, long initialDelay, long delay, TimeUnit unit) {
		return getDelegate().scheduleWithFixedDelay(command, initialDelay, delay, unit);
	}

	/**
	 * A subclass that overrides these schedule methods can still reach the delegate through the
	 * final *Listenable variants.
	 */
	@Override
	public ListenableScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
		return scheduleListenable(command, delay, unit);
	}

	@Override
	public <V> ListenableScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
		return scheduleListenable(callable, delay, unit);
	}

	@Override
	public ListenableScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
		return scheduleAtFixedRateListenable(command, initialDelay, period, unit);
	}

	@Override
	public ListenableScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
		return scheduleWithFixedDelayListenable(command, initialDelay, delay, unit);
	}
}
