/*
 * Holds the services every client context shares: a threading assertion bound to the callback
 * thread, the cache, a scheduled background executor, the upload-data converter and an error
 * interceptor. The constructor builds each of them once, and the getters hand back those same
 * instances on every call. Subclasses supply the remaining WiperClientContext methods. The cache
 * layout is not stored here but read from the cache on each call.
 */
package com.ralvera.client;

import com.ralvera.NamedThreadFactory;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.ralvera.client.cache.Cache;
import com.ralvera.client.cache.CacheLayout;
import com.ralvera.utils.ErrorInterceptor;
import com.ralvera.utils.LoggingErrorInterceptor;
import com.ralvera.utils.SneakyErrorInterceptor;
import com.ralvera.utils.concurrent.CurrentThreadAssertion;
import com.ralvera.utils.concurrent.ThreadingAssertion;

import java.util.concurrent.Executors;

import org.apache.commons.lang3.Validate;

public abstract class AbstractWiperClientContext implements WiperClientContext {
	private final ThreadingAssertion threadingAssertion;
	private final Cache cache;
	private final ListeningScheduledExecutorService backgroundExecutor;
	private final Converter converter;
	private final ErrorInterceptor errorInterceptor;

	public AbstractWiperClientContext(Thread callbackThread, Cache cacheImpl, Converter converter, boolean isDebug) {
		// Checks made later through getThreadingAssertion compare against the thread passed in
		// here as callbackThread.
		this.threadingAssertion = CurrentThreadAssertion.create(callbackThread);
		// A null cache or converter stops construction, because Validate.notNull throws
		// NullPointerException.
		this.cache = Validate.notNull(cacheImpl);
		// Two scheduler threads from NamedThreadFactory with the "Scheduler" name and a true
		// flag, wrapped so scheduled tasks return ListenableFutures.
		this.backgroundExecutor = MoreExecutors.listeningDecorator(Executors.newScheduledThreadPool(2, NamedThreadFactory.createDaemon("Scheduler", true)));
		this.converter = Validate.notNull(converter);
		this.errorInterceptor = createErrorInterceptor(isDebug);
	}

	@Override
	public Cache getCache() {
		return cache;
	}

	@Override
	public ThreadingAssertion getThreadingAssertion() {
		return threadingAssertion;
	}
	
	@Override
	public ErrorInterceptor getErrorInterceptor() {
		return errorInterceptor;
	}

	/** {@inheritDoc} */
	@Override
	public CacheLayout getCacheLayout() {
		return cache.getLayout();
	}

	/** {@inheritDoc} */
	@Override
	public ListeningScheduledExecutorService getBackgroundExecutor() {
		return backgroundExecutor;
	}
	
	/**
	 * Debug contexts get a SneakyErrorInterceptor and all others a LoggingErrorInterceptor, and
	 * the choice is fixed for the life of the context.
	 */
	private static ErrorInterceptor createErrorInterceptor(boolean isDebug) {
		return isDebug? new SneakyErrorInterceptor() : new LoggingErrorInterceptor();
	}

	/** {@inheritDoc} */
	@Override
	public Converter getConverter() {
		return converter;
	}
}
