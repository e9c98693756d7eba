package com.ralvera.client;

import com.ralvera.utils.observers.Observable;

/** Collection view observable with random access */
public interface DataView<Item, T extends Observable<T>> extends Observable<T>, Iterable<Item> {
	/** Get item by index in the view */
	public Item get(int index);
	
	/** Get view size (number of elements in this view) */
	public int size();
	
	/** Is this view empty? */
	public boolean isEmpty();
}
