/*
 * Keeps values in an insertion-ordered map keyed by each value's ID, and makes each change through
 * a shared dispatcher. Adds, removals and clears change the map inside a dispatched task and call
 * the onChanged hook there, so subclasses can rebuild derived state. notifyObservers runs after
 * the dispatcher returns. Lookups and contains read the map directly.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import com.google.common.base.Function;
import com.google.common.base.Predicate;

public abstract class KeyedStore<T, Key, Value extends Identifiable<Key>> implements ValueCollection<T, Key, Value> {
	/**
	 * Maps a value to the key it is stored under; addAll uses it to build the map entries.
	 */
	private final Function<Value, Key> keyExtractor = FunctionCombinators.idFunction();
	/**
	 * Exposes get as a function, so the null for an absent key becomes Optional.absent().
	 */
	public final Function<Key, Optional<Value>> optionalLookup = new OptionalLookup();

	final class OptionalLookup implements Function<Key, Optional<Value>>{
		@Override
		public Optional<Value> apply(@Nonnull Key key) {
			return Optional.fromNullable(get(key));
		}
	}

	/** Map of all objects currently in store index by ID */
	public final Map<Key, Value> map = Maps.newLinkedHashMap();
	/** Dispatcher from which all actual modifications are executed */
	public final SynchronizedExecutor dispatcher = SynchronizedExecutor.create();
	public final Predicate<Key> containsPredicate = new Predicate<Key>() {
		@Override
		public boolean apply(@Nullable Key id) {
			return contains(id);
		}
	};
	
	public final boolean contains(Key id) {
		return map.containsKey(id);
	}
	@Nullable public final Value get(Key id) {
		return map.get(id);
	}
	/**
	 * Goes through size(), so a subclass that overrides size to read a sorted snapshot also
	 * decides emptiness.
	 */
	public final boolean isEmpty() {
		return size() == 0;
	}

	/**
	 * Hook called inside each dispatched mutation after the map has changed; it is empty here, and
	 * the sorted stores override it to rebuild their snapshots.
	 */
	protected void onChanged() {}
	
	public void clear() {
		dispatcher.execute(new Runnable() {
			@Override
			public void run() {
				map.clear();
				onChanged();
			}
		});
		notifyObservers();
	}
	
	public List<Value> removeKeys(final Iterable<Key> keys) {
		return removeValues(keys, true);
	}

	/**
	 * Removes the given keys from the map. Absent keys add null entries, so the result size equals
	 * the key count.
	 */
	public List<Value> removeValues(final Iterable<Key> keys, boolean notify) {
		// The whole batch runs as one dispatched call, so onChanged fires once for all keys. A key
		// listed twice returns its value the first time and null the second, since the entry is
		// already gone.
		final List<Value> values = dispatcher.call(new Callable<List<Value>>() {
			@Override
			public List<Value> call() throws Exception {
				// takes the given keys out of the map and returns what was stored under them
				List<Value> removed = new ArrayList<Value>();
				for (Key key : keys) {
					removed.add(keyRemover.apply(key));
				}
				onChanged();
				return removed;
			}
		});
		// With notify false the map still changes and onChanged still runs, but observers are not
		// told.
		if (notify) {
			notifyObservers();
		}
		return values;
	}

	final class KeyRemover implements Function<Key, Value> {
		@Override
		public Value apply(@Nullable Key key) {
			return map.remove(key);
		}
	}
	final KeyRemover keyRemover = new KeyRemover();

	public void addValue(Value value) {
		addAll(Collections.singleton(value));
	}

	public void addAll(final Iterable<? extends Value> values) {
		// An empty input returns early, so neither onChanged nor notifyObservers runs.
		if (CollectionUtils.isEmpty(values)) return;

		dispatcher.execute(new Runnable() {
			@Override
			public void run() {
				// putAll replaces the value of an existing key, and a LinkedHashMap keeps that key
				// at the position where it was first inserted.
				map.putAll(CollectionUtils2.zipToMap(CollectionUtils.transform(values, keyExtractor), values));
				onChanged();
			}
		});
		notifyObservers();
	}

	public Value removeKey(Key id) {
		return removeValue(id, true);
	}

	public Value removeValue(Key id, boolean notify) {
		// The list holds one entry for the one key, so this is the removed value, or null when the
		// key was absent.
		return CollectionUtils.getFirst(removeValues(Collections.singleton(id), notify), null);
	}

	public List<Value> removeByValues(Iterable<Value> items) {
		// Maps each value to its key and removes by key, so whatever is stored under that key is
		// removed, even when it is a different object.
		return removeKeys(CollectionUtils.transform(items, FunctionCombinators.<Key, Value>idFunction()));
	}
	
	public int size() {
		return map.size();
	}

	@Override
	public Iterator<Value> iterator() {
		// Iterates in map insertion order; the sorted subclasses override this.
		return map.values().iterator();
	}
}
