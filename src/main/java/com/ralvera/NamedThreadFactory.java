/*
 * Creates threads whose name, daemon flag and priority are fixed per factory. createNamed numbers
 * daemon threads at normal priority; create and createDaemon give every thread the same unnumbered
 * name.
 */
package com.ralvera;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
	Simple factory for named threads. 
 */
public final class NamedThreadFactory implements ThreadFactory {
	
	private final String namePrefix;
	private final boolean daemon;
	private final int priority;
	private final boolean numbered;
	/**
	 * Starts at 1 and is shared by all newThread calls on this factory; the atomic getAndIncrement
	 * gives concurrent callers distinct numbers.
	 */
	private final AtomicLong counter = new AtomicLong(1);
		
	private NamedThreadFactory(String namePrefix, boolean daemon, int priority, boolean numbered) {
		this.namePrefix = Preconditions.checkNotNull(namePrefix);
		this.daemon = daemon;
		this.priority = priority;
		this.numbered = numbered;
	}
	
	public static NamedThreadFactory createNamed(String name) {
		return new NamedThreadFactory(name, true, Thread.NORM_PRIORITY, true);
	}

	public static NamedThreadFactory createDaemon(String name, boolean daemon) {
		return create(name, daemon, Thread.NORM_PRIORITY);
	}

	public static NamedThreadFactory create(String name, boolean daemon, int priority)
	{ return new NamedThreadFactory(name, daemon, priority, false); }
	
	
	@Override public Thread newThread(Runnable r) {
		// Numbered names read e.g. "io #1", then "io #2".
		Thread thread = new Thread(r, numbered ? (namePrefix + " #" + counter.getAndIncrement()) : namePrefix);
		thread.setDaemon(daemon);
		// Thread.setPriority throws IllegalArgumentException for values outside
		// MIN_PRIORITY..MAX_PRIORITY, so a bad priority passed to create surfaces here, not at
		// construction.
		thread.setPriority(priority);
		return thread;
	}

}
