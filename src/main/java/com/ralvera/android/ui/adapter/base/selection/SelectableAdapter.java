/*
 * Contract for adapters that track a set of selected item IDs, addressable by ID or by list
 * position, with bulk operations to clear, replace, select all and keep only IDs still present.
 */
package com.ralvera.android.ui.adapter.base.selection;

import java.util.Collection;
import java.util.Set;

public interface SelectableAdapter<ID> {

	boolean toggleSelection(ID id);

	boolean toggleSelection(int position);

	void setItemSelected(ID itemId, boolean value);

	void clearSelection();

	boolean reindexSelection();

	void replaceSelection(Collection<? extends ID> selection);

	void selectAllItems();

	void setItemSelectedAt(int position, boolean value);

	boolean isItemSelectedAt(int position);

	boolean isItemSelected(ID id);

	Set<ID> getSelectedItems();

	int getSelectedCount();

	Set<ID> existingSelection();
}
