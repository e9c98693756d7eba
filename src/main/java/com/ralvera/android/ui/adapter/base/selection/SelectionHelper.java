/*
 * Keeps the selected IDs in a copy-on-write set and implements each position-based operation by
 * mapping the position to an ID with getItemID, then delegating to the ID-based method. Subclasses
 * supply the item lookups (getItemID, hasItemByID, getCount) and receive onSelectionChanged after
 * mutations. setItemSelected fires the callback only when membership actually changed, while
 * replaceSelection and clearSelection always fire it. reindexSelection rebuilds the selection from
 * existingSelection, which keeps only IDs the subclass still reports as present.
 */
package com.ralvera.android.ui.adapter.base.selection;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public abstract class SelectionHelper<ID> implements SelectableAdapter<ID> {
	/**
	 * Copy-on-write: iterators see a snapshot, so looping over the selection does not fail if it
	 * is modified meanwhile; each write copies the whole backing array.
	 */
	private final Set<ID> selectedItems = Sets.newCopyOnWriteArraySet();

	protected abstract void onSelectionChanged();

	protected abstract ID getItemID(int position);

	protected abstract boolean hasItemByID(ID itemID);

	protected abstract int getCount();

	protected boolean isValidID(ID itemID) {
		return itemID != null;
	}

	@Override
	public boolean toggleSelection(int position) {
		ID itemID = getItemID(position);
		// A null ID short-circuits to false without touching the selection.
		return isValidID(itemID) && toggleSelection(itemID);
	}

	@Override
	public void setItemSelectedAt(int position, boolean value) {
		setItemSelected(getItemID(position), value);
	}

	@Override
	public boolean isItemSelectedAt(int position) {
		return isItemSelected(getItemID(position));
	}

	@Override
	public void selectAllItems() {
		int count = getCount();
		// Each newly added item fires onSelectionChanged separately, so selecting all of 3
		// unselected items fires it 3 times; items already selected fire nothing.
		for (int i = 0; i < count; i++) {
			setItemSelectedAt(i, true);
		}
	}

	@Override
	public int getSelectedCount() {
		return selectedItems.size();
	}

	@Override
	public boolean toggleSelection(ID itemID) {
		// Returns the new state: true if the ID was unselected and is now selected.
		boolean nowSelected = !isItemSelected(itemID);
		setItemSelected(itemID, nowSelected);
		return nowSelected;
	}

	@Override
	public void setItemSelected(ID itemID, boolean value) {
		if (changeItemSelection(itemID, value)) {
			onSelectionChanged();
		}
	}

	@Override
	public Set<ID> getSelectedItems() {
		// Read-only view backed by the live set, so it reflects later changes.
		return Collections.unmodifiableSet(selectedItems);
	}

	@Override
	public boolean reindexSelection() {
		boolean changed = false;
		// Returns true for any non-empty selection, even if every ID still exists and nothing was
		// removed; the callback fires in that case too.
		if (getSelectedCount() > 0) {
			replaceSelection(existingSelection());
			changed = true;
		}

		return changed;
	}

	@Override
	public void replaceSelection(Collection<? extends ID> selection) {
		selectedItems.clear();
		selectedItems.addAll(selection);

		onSelectionChanged();
	}

	@Override
	public void clearSelection() {
		selectedItems.clear();
		onSelectionChanged();
	}

	@Override
	public boolean isItemSelected(ID itemID) {
		return selectedItems.contains(itemID);
	}

	private boolean changeItemSelection(ID itemID, boolean value) {
		// Set add and remove return true only when membership changes, so re-selecting a selected
		// ID is a no-op with no callback.
		return value ? selectedItems.add(itemID) : selectedItems.remove(itemID);
	}

	@Override
	public Set<ID> existingSelection() {
		//CHECKSTYLE:OFF readability
		Set<ID> stillExistingSelectedItems = Sets.newHashSet();

		// Only reads the selection; the caller decides whether to replace it with the result.
		for (ID selectedID : getSelectedItems()) {
			if (hasItemByID(selectedID)) {
				stillExistingSelectedItems.add(selectedID);
			}
		}
		//CHECKSTYLE:ON readability

		return stillExistingSelectedItems;
	}
}
