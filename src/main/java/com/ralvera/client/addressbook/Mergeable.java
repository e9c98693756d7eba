/*
 * Items with an int ID that merge in an updated value.
 */
package com.ralvera.client.addressbook;

public interface Mergeable<T>
{
	int getID();
	T merge(T updated);
}
