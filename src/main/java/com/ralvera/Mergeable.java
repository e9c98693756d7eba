/*
 * A keyed value that can combine an incoming value into a merged result.
 */
package com.ralvera;

public interface Mergeable<Key, T> extends Identifiable<Key> {
	public T mergeUpdate(T newValue);
}
