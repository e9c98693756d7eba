/*
 * Marks an iterable, observable group of values that each carry a key.
 */
package com.ralvera;

public interface ValueCollection<T, Key, Value extends Identifiable<Key>> extends Observable<T>, Iterable<Value> {}
