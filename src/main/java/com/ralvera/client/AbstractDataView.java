/*
 * Supplies isEmpty for data views by checking whether size() returns zero.
 */
package com.ralvera.client;

public abstract class AbstractDataView<Item, T extends DataView<Item, T>> implements DataView<Item, T> {
	@Override
	public boolean isEmpty() {
		return this.size() == 0;
	}
}
