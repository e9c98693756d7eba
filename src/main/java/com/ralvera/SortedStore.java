/*
 * Keyed store whose size, index lookups and iteration read an immutable snapshot of the map's
 * values, sorted by the subclass's ordering. onChanged rebuilds the snapshot after each dispatched
 * change, so these reads show the map as of the last change.
 */
package com.ralvera;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import java.util.Iterator;

public abstract class SortedStore<T, Key, Value extends Identifiable<Key>> 
		extends KeyedStore<T, Key, Value> implements OrderedCollection<T, Key, Value> {

	/**
	 * Public and reassigned on each change, so a held reference is only a snapshot.
	 */
	public ImmutableList<Value> items = ImmutableList.of();
	
	public abstract Ordering<Value> ordering();
	
	@Override
	public final int size() {
		return items.size();
	}
	
	public final int indexOf(Value value) {
		// Uses equals and returns -1 when the value is absent.
		return items.indexOf(value);
	}

	public final Value getAt(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0 to size()-1.
		return items.get(index);
	}
	
	@Override
	public Iterator<Value> iterator() {
		return items.iterator();
	}
	
	@Override
	protected final void onChanged() {
		items = ordering().immutableSortedCopy(map.values());
		super.onChanged();
	}
	
	@Override
	public void clear() {
		// Reset the snapshot first; the parent clear rebuilds it through onChanged.
		items = ImmutableList.of();
		super.clear();
	}
}
