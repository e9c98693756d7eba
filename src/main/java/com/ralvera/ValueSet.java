/*
 * Extends ValueCollection without adding members, giving the same contract under its own type
 * name.
 */
package com.ralvera;

public interface ValueSet<T, Key, Value extends Identifiable<Key>> extends ValueCollection<T, Key, Value> {}
