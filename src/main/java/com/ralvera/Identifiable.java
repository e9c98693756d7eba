/*
 * Supplies the key that the keyed stores index a value under.
 */
package com.ralvera;

public interface Identifiable<Key> {
	public Key getID();
}
