/*
 * Base for caches that restore, flush and clean persisted data. It submits one task per target to
 * an executor and joins the results into a single Void future. Restore and flush go to the
 * registered PersistentStorage listeners; clean goes to the subclass's stores and runs each
 * store's synchronous delegate. Every task catches and logs its own exception, so a failing target
 * does not fail the joined future. With the one-argument constructor, the tasks run on the calling
 * thread, so these calls block until the work is done.
 */
package com.ralvera.client.cache;

import com.ralvera.GeneralUtils;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.ralvera.core.storage.PersistentStorage;
import com.ralvera.core.storage.persister.AsyncPersister;
import com.ralvera.core.storage.persister.Persister;

import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCache implements Cache {
	private static final Logger log = LoggerFactory.getLogger(AbstractCache.class);
	
	/**
	 * A copy-on-write set: adding the same listener twice keeps a single entry, and a restore or
	 * flush in progress walks a snapshot that concurrent add or remove calls do not affect.
	 */
	private final Set<PersistentStorage> storages = Sets.newCopyOnWriteArraySet(); 
	
	/**
	 * Stateless adapters shared by every call. They are inner classes so that they can reach
	 * executor.
	 */
	private final Restore restore = new Restore();
	private final Persist persist = new Persist();
	private final Cleanup cleanup = new Cleanup();
	
	private final CacheLayout layout;
	private final ListeningExecutorService executor;

	
	protected AbstractCache(CacheLayout layout, ListeningExecutorService executor) {
		this.layout = Validate.notNull(layout);
		this.executor = Validate.notNull(executor);
	}

	/**
	 * With the direct executor, each submitted task runs synchronously inside submit on the
	 * caller's thread.
	 */
	protected AbstractCache(CacheLayout layout) {
		this(layout, MoreExecutors.newDirectExecutorService());
	}

	@Override
	public final CacheLayout getLayout() {
		return layout;
	}

	@Override
	public void addListener(PersistentStorage listener) {
		storages.add(listener);
	}

	@Override
	public void removeListener(PersistentStorage listener) {
		storages.remove(listener);
	}
	
	@Override
	public ListenableFuture<Void> restore() {
		return forAll(storages, restore);
	}
	
	@Override
	public ListenableFuture<Void> flush() {
		return forAll(storages, persist);
	}

	@Override
	public ListenableFuture<Void> clean() {
		// Unlike restore and flush, this acts on getStores() rather than on the listeners.
		return forAll(getStores(), cleanup);
	}
	
	private static <T> ListenableFuture<Void> forAll(Iterable<T> collection, Function<T, ListenableFuture<Void>> fn) {
		// Iterables.transform is lazy, so tasks are submitted as allAsList walks the collection.
		// An empty collection gives an already completed future. The list of per-target results is
		// mapped to a single nullVoid.
		return Futures.transform(Futures.allAsList(Iterables.transform(collection, fn)), Functions.constant(GeneralUtils.nullVoid));
	}
	
	private static class RestoreTask implements Callable<Void> {
		private final PersistentStorage input;

		@Override
		public Void call() {
			try {
				log.debug("Restoring cache listener: {}", input); 
				// Blocks the executor thread until this listener's restore finishes, so the task's
				// future completes only after the restore does.
				input.restore().get();
			} catch (Exception ex) {
				log.error("Failed to restore cache for listener " + input + " due to exception: ", ex);
			}
			return GeneralUtils.nullVoid;
		}

		public RestoreTask(PersistentStorage input) {
			this.input = input;
		}
	}
		
	private static class PersistTask implements Callable<Void> {
		private final PersistentStorage input;

		@Override
		public Void call() {
			try {
				log.debug("Persisting with cache listener {}", input); 
				input.flush().get();
			} catch (Exception ex) {
				log.error("Failed to overwrite cache for listener " + input + " due to exception: ", ex);
			}
			return GeneralUtils.nullVoid;
		}

		public PersistTask(PersistentStorage input) {
			this.input = input;
		}
	}
	
	private static class CleanTask implements Callable<Void> {
		private final Persister<?> store;

		@Override
		public Void call() {
			clean(store);
			return GeneralUtils.nullVoid;
		}

		public CleanTask(Persister<?> store) {
			this.store = store;
		}
	}
	
	private class Restore implements Function<PersistentStorage, ListenableFuture<Void>> {
		@Override
		public ListenableFuture<Void> apply(PersistentStorage input) {
			return executor.submit(new RestoreTask(input));
		}
	}
	
	private class Persist implements Function<PersistentStorage, ListenableFuture<Void>> {
		@Override
		public ListenableFuture<Void> apply(PersistentStorage input) {
			return executor.submit(new PersistTask(input));
		}
	}
	
	private class Cleanup implements Function<AsyncPersister<?>, ListenableFuture<Void>> {
		@Override
		public ListenableFuture<Void> apply(AsyncPersister<?> input) {
			// Unwraps the async store and calls cleanup on its synchronous delegate from this
			// executor, not through the store's own executor.
			return executor.submit(new CleanTask(input.getDelegate()));
		}
	}
	
	/**
	 * Logs and swallows any exception, so CleanTask always returns normally.
	 */
	private static void clean(Persister<?> store) {
		try {
			store.cleanup();
		} catch (Exception ex) {
			log.error("Failed to cleanup cache for store " + store + " due to exception: ", ex);
		}
	}
	
	/**
	 * Supplies the stores that clean() walks. It is called again on each clean().
	 */
	protected abstract Iterable<AsyncPersister<?>> getStores();
}
