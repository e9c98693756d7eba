/*
 * Sorted keyed store that mirrors its changes to an AsyncPersister when one is set. Adds, removals
 * and clears first hand the change to the persister, then apply it to the in-memory map through
 * the parent classes. restore loads stored values into the map without writing them back, and
 * persist saves the current map contents. With a null persister every persister step is skipped.
 */
package com.ralvera;

import com.google.common.base.Functions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

/**
 * Sorted store mirrored to a AsyncPersister; a null persister turns it into a memory-only store.
 */
public abstract class PersistentStore<T, Key, Value extends Identifiable<Key>> 
		extends SortedStore<T, Key, Value> implements Syncable {

	/**
	 * Uses the name of the concrete subclass, because getClass() is evaluated on the instance.
	 */
	public final Logger logger = LoggerFactory.getLogger(getClass());
	protected final AsyncPersister<Value> persister;

	public PersistentStore(AsyncPersister<Value> persister) {
		this.persister = persister;
	}

	@Override
	public ListenableFuture<Void> restore() {
		ListenableFuture<Void> restored;

		logger.debug("Restoring data with persister: {}", persister);
		if(persister == null){
			logger.debug("Will not restore a thing");
			// There is nothing to load, so the returned future is already done.
			restored = Futures.immediateFuture(GeneralUtils.nullVoid);
		} else {
			ListenableFuture<Iterable<Value>> fetch = persister.load();
			// The callback adds the loaded values. The returned future only signals completion,
			// carrying null, and fails with the load's error.
			Futures.addCallback(fetch, restoreCallback);
			restored = Futures.transform(fetch, Functions.constant(GeneralUtils.nullVoid));
		}

		return restored;
	}

	public void restoreValues(Iterable<Value> restored) {
		// Calls the parent addAll directly, skipping persister.add, so restored values are not
		// written back to the persister.
		super.addAll(restored);
	}

	@Override
	public void addAll(Iterable<? extends Value> values) {
		if (persister != null) {
			// The persister receives the values before the in-memory map does.
			persister.add(values);
		}
		super.addAll(values);
	}

	@Override
	public final ListenableFuture<Void> persist() {
		// Passes the current map values; with no persister the returned future is already done.
		return (persister == null) ? Futures.immediateFuture(GeneralUtils.nullVoid) : persister.save(map.values());
	}

	final class KeyGetter implements Function<Key, Value> {
		@Override
		public Value apply(Key key) {
			return get(key);
		}
	}

	@Override
	public List<Value> removeByValues(final Iterable<Value> values) {
		dispatcher.execute(new Runnable() {
			@Override
			public void run() {
				if (persister != null) {
					persister.remove(values);
				}
			}
		});
		// The parent maps values to keys and calls removeKeys, which this class overrides, so that
		// override's persister step also runs.
		return super.removeByValues(values);
	}

	@Override
	public final List<Value> removeKeys(final Iterable<Key> keys) {
		dispatcher.execute(new Runnable() {
			@Override
			public void run() {
				if (persister != null) {
					// Keys are resolved to their stored values inside the task, and copyOf turns
					// the looked-up values into a list at that moment.
					persister.remove(ImmutableList.copyOf(CollectionUtils.transform(keys, new KeyGetter())));
				}
			}
		});
		return super.removeKeys(keys);
	}

	@Override
	public void clear() {
		dispatcher.execute(new Runnable() {
			@Override
			public void run() {
				if (persister != null) {
					persister.clear();
				}
			}
		});
		// super.clear empties the sorted snapshot and then clears the map.
		super.clear();
	}

	final class RestoreCallback implements FutureCallback<Iterable<Value>> {
		@Override
		public void onSuccess(Iterable<Value> result) {
			logger.debug("Restored values: {}", result);
			restoreValues(result);
		}

		@Override
		public void onFailure(Throwable error) {
			// A failed load is only logged; the store keeps its current contents.
			logger.error("Failed to restore content due to error, {}", GeneralUtils.describeThrowable(error));
		}
	}
	private final RestoreCallback restoreCallback = new RestoreCallback();

	/**
	 * AsyncPersister is saved before the in-memory map is swapped; a null ID fails partway through,
	 * leaving the map partly filled.
	 */
	public void replaceAll(final Iterable<Value> values) {
		if (persister != null) {
			persister.save(values);
		}
		dispatcher.execute(new Runnable() {
			@Override
			public void run() {
				map.clear();
				for (Value value : values) {
					map.put(Checks.checkNotNull(value.getID(), "ID must not be null, object: %s", value), value);
				}
			}
		});
		// The dispatched task does not call onChanged, so it is called here to rebuild the sorted
		// snapshot before observers are notified.
		onChanged();
		notifyObservers();
	}
}
