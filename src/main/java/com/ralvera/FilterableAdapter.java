package com.ralvera;

import android.widget.Filterable;

import com.google.common.base.Optional;

/**
 * An adapter that can filter its items and report both the filtered and the unfiltered sizes.
 */
public interface FilterableAdapter extends Filterable {
    /**
     * @return Unfiltered item count
     */
    int getUnfilteredCount();

    /**
     * @return Filtered items count
     */
    int getCount();
    Optional<CharSequence> getFilterConstraint();
}
