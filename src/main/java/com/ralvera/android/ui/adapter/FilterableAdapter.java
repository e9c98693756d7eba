package com.ralvera.android.ui.adapter;

import android.widget.Filterable;

/**
 * Adapter whose filtered count can be compared with the size of its full data source.
 */
public interface FilterableAdapter extends Filterable {

    /**
     * Returns count of all items including possible filtered ones<br/>
     *
     * @return count of all items just from data source
     */
    public int getUnfilteredCount();

    /**
     * Returns actual count of items.</br>
     * Must be equal to count of all items if no filter active.</br>
     *
     * @see #getUnfilteredCount()
     * @return count of items from data source or count of filtered items
     */
    public int getCount();

    /**
     * Current filter is a CharSequence that was used as the source of a filter query in
     * {@link android.widget.Filter#filter(CharSequence)}
     *
     * @return the current filter data
     */
    public CharSequence getCurrentFilter();

}
