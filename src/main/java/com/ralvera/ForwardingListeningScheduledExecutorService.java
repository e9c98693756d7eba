package com.ralvera;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import com.google.common.util.concurrent.ListeningExecutorService;

public abstract class ForwardingListeningScheduledExecutorService 
extends	ForwardingListeningExecutorService
implements	ResourceHandle
{
	protected abstract ResourceHandle getDelegate();

	@Override
	protected Object delegate() {
		return getDelegate();
	}

	@Override
	protected ExecutorService executorService() {
		return getDelegate();
	}

	@Override
	protected ListeningExecutorService backgroundExecutor() {
		return getDelegate();
	}

	@Override
	public final ScheduledListenableFuture<?> scheduleAtFixedRateListenable(Runnable command, long initialDelay, long period, TimeUnit unit) {
		return getDelegate().scheduleAtFixedRateListenable(command, initialDelay, period, unit);
	}

	@Override
	public final ScheduledListenableFuture<?> scheduleListenable(Runnable command, long delay, TimeUnit unit) {
		return getDelegate().scheduleListenable(command, delay, unit);
	}

	@Override
	public final <V> ScheduledListenableFuture<V> scheduleListenable(Callable<V> callable, long delay, TimeUnit unit) {
		return getDelegate().scheduleListenable(callable, delay, unit);
	}

	@Override
	public final ScheduledListenableFuture<?> scheduleWithFixedDelayListenable(Runnable command, long initialDelay, long delay, TimeUnit unit) {
		return getDelegate().scheduleWithFixedDelayListenable(command, initialDelay, delay, unit);
	}

	@Override
	public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
		return scheduleListenable(command, delay, unit);
	}

	@Override
	public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
		return scheduleListenable(callable, delay, unit);
	}

	@Override
	public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
		return scheduleAtFixedRateListenable(command, initialDelay, period, unit);
	}

	@Override
	public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
		return scheduleWithFixedDelayListenable(command, initialDelay, delay, unit);
	}
}
