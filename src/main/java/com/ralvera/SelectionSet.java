/*
 * Keeps selected ids in a set and maps positions to ids through the subclass's idAt and getCount.
 * Single changes go through updateSelection, which calls onSelectionChanged only when the set
 * actually changed. setSelectedIds replaces everything and always notifies.
 */
package com.ralvera;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Uses {@link java.util.concurrent.CopyOnWriteArraySet} for thread safe selection
 */
public abstract class SelectionSet<ID> implements Selection<ID> {
    /**
     * The set is public and mutable, so writes made directly to it skip onSelectionChanged.
     */
    public final Set<ID> selectedIds = new CopyOnWriteArraySet<>();

    private void updateSelection(ID id, boolean selected) {
        final boolean changed;

        if (selected) {
            changed = this.selectedIds.add(id);
        } else {
            changed = this.selectedIds.remove(id);
        }

        if (changed) {
            this.onSelectionChanged();
        }
    }

    @Override
    public final void selectAll() {
        // selectAll notifies once for each newly added id, so with 3 of 5 items already selected
        // it notifies twice.
        final int count = getCount();
        for (int i = 0; i < count; i++) {
            updateSelection(idAt(i), true);
        }
    }

    @Override
    public final void setSelectedIds(Collection<? extends ID> items) {
        this.selectedIds.clear();
        this.selectedIds.addAll(items);
        this.onSelectionChanged();
    }

    @Override
    public final boolean toggleAt(int pos) {
        final ID id = idAt(pos);
        // A null id at that position counts as not selected and returns false without touching the
        // set.
        return id != null && this.toggle(id);
    }

    public abstract ID idAt(int pos);

    @Override
    public final int getSelectedCount() {
        return this.selectedIds.size();
    }

    @Override
    public final boolean isSelected(ID id) {
        return this.selectedIds.contains(id);
    }

    public abstract int getCount();

    @Override
    public final boolean isSelectedPosition(int pos) {
        return this.isSelected(idAt(pos));
    }

    @Override
    public final boolean toggle(ID id) {
        // The new state is the opposite of the current one, so toggling a selected id removes it
        // and returns false.
        final boolean select = !this.isSelected(id);
        this.updateSelection(id, select);
        return select;
    }

    @Override
    public final Set<ID> getSelectedIds() {
        // This is a read-only view, not a copy, so it reflects later changes.
        return Collections.unmodifiableSet(this.selectedIds);
    }

    public abstract void onSelectionChanged();
}
