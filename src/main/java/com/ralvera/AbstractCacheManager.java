/*
 * Runs the shared lifecycle of a client store: it restores registered Syncable listeners, loads
 * the store version, persists the listeners, and clears caches and their directories. Each
 * operation turns a group of objects into executor tasks through one of the inner Function
 * classes. sequenceAll then merges the resulting futures into one future with no value. The
 * restore, persist and cleanup tasks log and swallow their own exceptions. The listener set and
 * the initialized flag are guarded together by locking the set, so a listener passed to
 * registerListener is restored either by initialize or by registerListener, depending on which
 * takes the lock first. Subclasses supply the persisters to clear through getCaches.
 */
package com.ralvera;

import static com.ralvera.Checks.checkNotNull;

import com.google.common.base.Functions;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.Futures;

public abstract class AbstractCacheManager implements ClientStore {

	private static final Logger log = LoggerFactory.getLogger(AbstractCacheManager.class);

	final CacheDirectories directories;

	/**
	 * Set by initialize under the listeners lock. Once true, registerListener restores new
	 * listeners at once. It is never reset, and initialize does not check it, so a second
	 * initialize call restores every listener again.
	 */
	private volatile boolean initialized;

	private final ListeningExecutorService executor;
	private final Supplier<Timestamp> versionSupplier;
	/**
	 * Copy-on-write, so persistAll can iterate a snapshot without locking while listeners are
	 * added. Adding an equal listener twice keeps one entry.
	 */
	private final Set<Syncable> listeners = new CopyOnWriteArraySet<>();
	private final RestoreListenerFunction restoreListenerFn = new RestoreListenerFunction();
	private final PersistListenerFunction persistListenerFn = new PersistListenerFunction();
	private final CleanupFunction cleanupFn = new CleanupFunction();
	private final FileDeleteFunction fileDeleteFn = new FileDeleteFunction();
	/**
	 * Holds the time of construction until the task submitted by initialize replaces it with the
	 * supplier's value; getVersion returns whichever value is current.
	 */
	private Timestamp version = Timestamp.now();

	protected AbstractCacheManager(final CacheDirectories directories, ListeningExecutorService executor, Supplier<Timestamp> versionSupplier) {
		this.directories = checkNotNull(directories);
		this.executor = checkNotNull(executor);
		// Memoized, so after the first successful get, later initialize calls reuse that value
		// instead of asking the underlying supplier again.
		this.versionSupplier = Suppliers.memoize(versionSupplier);
	}

	/**
	 * Applies {@code func} to each element of {@code caches} and combines the resulting futures into one.
	 *
	 * @param caches objects to process.
	 * @param func function which performs the work for a single object; {@code func.apply(persister)}.
	 * @return a future without a value, done after all the produced futures are done.
	 */
	private static <T> ListenableFuture<Void> sequenceAll(Iterable<T> caches, Function<T, ListenableFuture<Void>> func) {
		Iterable<? extends ListenableFuture<Void>> futures = CollectionUtils.transform(caches, func);
		// allAsList fails as soon as any input fails. The restore, persist and cleanup callables
		// catch Exception and return normally, so one failing object does not fail the whole
		// group. An empty iterable yields a future that is already done.
		ListenableFuture<List<Void>> all = Futures.allAsList(futures);
		// Drops the list of nulls, so callers only learn completion or failure.
		return Futures.transform(all, Functions.constant(GeneralUtils.nullVoid));
	}

	@Override
	public final void addListener(Syncable storableObject) {
		// Only adds. Unlike registerListener it never restores, so a listener added this way after
		// initialize is not restored until initialize runs again.
		listeners.add(storableObject);
	}
	
	public final void register(Syncable storableObject) {
		this.registerListener(storableObject);
	}

	@Override
	public final void registerListener(Syncable storableObject) {
		// Uses the same lock as initialize, so adding the listener and checking the flag cannot
		// interleave with initialize taking its snapshot and setting the flag.
		synchronized(this.listeners) {
			this.addListener(storableObject);

			if(this.initialized) {
				this.restoreListenerFn.restoreListener(storableObject);
			}
		}
	}

	public abstract Iterable<AsyncPersister<?>> getCaches();

	@Override
	public final Timestamp getVersion() {
		return this.version;
	}

	@Override
	public final CacheDirectories getDirectories() {
		return this.directories;
	}

	@Override
	public final ListenableFuture<Void> initialize() {
		ListenableFuture<Void> restoreAll;
		synchronized(this.listeners) {
			// Taking the snapshot and setting the flag under one lock is what keeps a concurrently
			// registered listener from being skipped by both paths.
			restoreAll = sequenceAll(this.listeners, this.restoreListenerFn);
			this.initialized = true;
		}
		// The version load runs alongside the restores on the same executor. If the supplier
		// throws, this future fails, and so does the combined future returned below.
		ListenableFuture<Void> version = this.executor.submit(new ValueSupplier<Void>() {

			@Override
			public Void compute() {
				AbstractCacheManager.this.version = AbstractCacheManager.this.versionSupplier.get();
				return GeneralUtils.nullVoid;
			}
		});

		List<? extends ListenableFuture<Void>> list = ImmutableList.of(restoreAll, version);
		ListenableFuture<List<Void>> all = Futures.allAsList(list);
		// Done once both the restore pass and the version load are done.
		return Futures.transform(all, Functions.constant(GeneralUtils.nullVoid));
	}

	@Override
	public final ListenableFuture<Void> persistAll() {
		// Not locked: it persists whatever the copy-on-write set holds when iteration starts.
		// Listeners added later are left for the next call.
		return sequenceAll(this.listeners, this.persistListenerFn);
	}

	@Override
	public final ListenableFuture<Void> cleanupDirectories() {
		// The directory set is taken when this method is called, before any cache is cleared, not
		// when the delete tasks run.
		final ImmutableSet<File> cacheDirs = this.directories.getCacheDirs();
		// Deletion starts only after every clear task is done. Clear failures are logged and
		// swallowed, so the directories are deleted even when a clear fails.
		return Futures.transformAsync(sequenceAll(this.getCaches(), this.cleanupFn), new AsyncFunction<Void, Void>() {
			@Override
			public ListenableFuture<Void> apply(Void input) {
				// One delete task per directory, all submitted at once to the executor.
				Iterable<? extends ListenableFuture<Void>> list = CollectionUtils.transform(cacheDirs, fileDeleteFn);
				return Futures.transform(Futures.allAsList(list), Functions.constant(GeneralUtils.nullVoid));
			}
		});
	}

	/**
	 * Clears one persister synchronously on an executor thread; any Exception is logged and the
	 * task still completes normally.
	 */
	static final class CleanupCallable implements Callable<Void> {
		private final Persister<?> persister;

		public CleanupCallable(Persister<?> persister) {
			this.persister = persister;
		}

		@Override
		public Void call() {
			try {
				this.persister.clear();
			} catch(Exception e) {
				log.error("Failed to cleanup cache for store " + this.persister + " due to exception: ", e);
			}

			return GeneralUtils.nullVoid;
		}
	}

	static final class PersistListenerCallable implements Callable<Void> {
		private final Syncable listener;

		public PersistListenerCallable(Syncable listener) {
			this.listener = listener;
		}

		private Void persist() {
			try {
				log.debug("Persisting with cache listener {}", this.listener);
				// Blocks the executor thread until the listener's own persist future is done, so
				// this task finishing means the persist finished. A failed persist surfaces here
				// as an ExecutionException and is logged.
				this.listener.persist().get();
			} catch(Exception e) {
				log.error("Failed to overwrite cache for listener " + this.listener + " due to exception: ", e);
			}

			return GeneralUtils.nullVoid;
		}

		@Override
		public Void call() {
			return persist();
		}
	}

	static final class RestoreListenerCallable implements Callable<Void> {
		private final Syncable listener;

		public RestoreListenerCallable(Syncable listener) {
			this.listener = listener;
		}

		private Void restore() {
			try {
				log.debug("Restoring cache listener: {}", listener);
				// Waits on the listener's restore future in the same way, so initialize's future
				// completes only after each restore has actually ended.
				this.listener.restore().get();
			} catch (Exception e) {
				log.error("Failed to restore cache for listener "
						+ listener + " due to exception: ", e);
			}

			return GeneralUtils.nullVoid;
		}

		@Override
		public Void call() {
			return restore();
		}
	}
	
	/**
	 * initialize uses this instance through apply, and registerListener calls restoreListener
	 * directly, so both paths submit restores the same way.
	 */
	final class RestoreListenerFunction implements Function<Syncable, ListenableFuture<Void>> {

		public final ListenableFuture<Void> restoreListener(Syncable stored) {
			RestoreListenerCallable restoreCallable = new RestoreListenerCallable(stored);
			return AbstractCacheManager.this.executor.submit(restoreCallable);
		}
		
		@Override
		public ListenableFuture<Void> apply(Syncable stored) {
			return restoreListener(stored);
		}
	}

	final class PersistListenerFunction implements Function<Syncable, ListenableFuture<Void>> {

		@Override
		public ListenableFuture<Void> apply(Syncable storableObject) {
			PersistListenerCallable persistCallable = new PersistListenerCallable(storableObject);
			return AbstractCacheManager.this.executor.submit(persistCallable);
		}
	}

	/**
	 * Takes the synchronous persister held inside the AsyncPersister and clears it in a task on
	 * this manager's executor, not on the persister's own executor.
	 */
	final class CleanupFunction implements Function<AsyncPersister<?>, ListenableFuture<Void>> {
		@Override
		public ListenableFuture<Void> apply(AsyncPersister<?> input) {
			CleanupCallable cleanupCallable = new CleanupCallable(input.persister);
			return AbstractCacheManager.this.executor.submit(cleanupCallable);
		}
	}

	final class FileDeleteFunction implements Function<File, ListenableFuture<Void>> {

		@Override
		public ListenableFuture<Void> apply(final File file) {
			// submit with a result value gives a future that completes with the null Void once the
			// recursive delete returns.
			return AbstractCacheManager.this.executor.submit(new Runnable() {
				@Override
				public void run() {
					FileUtils.deleteRecursively(file);
				}
			}, GeneralUtils.nullVoid);
		}
	}
}
