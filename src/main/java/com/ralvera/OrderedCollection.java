/*
 * Adds no members; the sorted and list-backed stores implement it.
 */
package com.ralvera;

public interface OrderedCollection<T, Key, Value extends Identifiable<Key>> extends ValueCollection<T, Key, Value> {
}
