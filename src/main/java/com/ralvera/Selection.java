package com.ralvera;

import java.util.Collection;
import java.util.Set;

/**
 * Item selection logic
 */
public interface Selection<ID> {
    /**
     * Selects every id the implementation counts.
     */
    void selectAll();

    void setSelectedIds(Collection<? extends ID> items);

    int getSelectedCount();

    boolean isSelected(ID id);

    boolean isSelectedPosition(int pos);

    boolean toggleAt(int pos);

    /**
     * @return Selection state, {@code true} means that item is selected, {@code false} otherwise
     */
    boolean toggle(ID id);

    Set<ID> getSelectedIds();
}
