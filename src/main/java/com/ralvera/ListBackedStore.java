/*
 * Keyed store built on AbstractPersistentCache that serves size, iteration and positional access
 * from a sorted immutable copy of the map's values. onChanged rebuilds that copy with the
 * subclass's ordering.
 */
package com.ralvera;

import com.google.common.collect.Ordering;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class ListBackedStore<T, Key, Value extends Mergeable<Key, Value>> 
		extends AbstractPersistentCache<T, Key, Value> implements OrderedCollection<T, Key, Value> {

	public ListBackedStore(AsyncPersister<Value> persister) {
		super(persister);
	}
	
	/**
	 * Starts empty and is replaced on each change, never modified in place; reads between changes
	 * see the last snapshot.
	 */
	protected List<Value> items = Collections.emptyList();

	@Override
	public Iterator<Value> iterator() {
		return listIterator();
	}

	public final ListIterator<Value> listIterator() {
		return items.listIterator();
	}

	@Override
	public final int size() {
		return items.size();
	}

	public abstract Ordering<Value> ordering();
	
	@Override
	public final void onChanged() {
		items = ordering().immutableSortedCopy(map.values());
		super.onChanged();
	}
	
	public final int indexOf(Value value) {
		// Matches by equals and returns -1 when the value is absent.
		return items.indexOf(value);
	}
	
	public final Value getAt(int index) {
		return items.get(index);
	}
}
