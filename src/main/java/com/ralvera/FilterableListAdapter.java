/*
 * Adapts a fixed immutable list with text filtering. A ListFilter over the same list holds the
 * filtered result, and count, items and constraint all read from it. The adapter therefore shows
 * every item until a filter with non-empty text is published.
 */
package com.ralvera;

import android.widget.BaseAdapter;
import android.widget.Filter;

import com.google.common.base.Optional;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import com.google.common.base.Predicate;

public abstract class FilterableListAdapter<T>
    extends BaseAdapter
    implements FilterableAdapter,
               TypedListAdapter<T> {
    private final ImmutableList<T> items;
    public final ListFilter<T> filter;

    public FilterableListAdapter(
            ImmutableList<T> items,
            Predicate<Pair<T, CharSequence>> filter) {
        super();
        this.items = Preconditions.checkNotNull(items);
        this.filter = new ListFilter<>(this, filter, Suppliers.ofInstance(items));
    }

    @Override
    public final int getUnfilteredCount() {
        return this.items.size();
    }

    @Override
    public int getCount() {
        // This counts the filtered items; getUnfilteredCount gives the full size.
        return this.filter.getFilteredItems().size();
    }

    @Override
    public Filter getFilter() {
        return this.filter;
    }

    @Nullable
    @Override
    public T getItem(int position) {
        // A position out of range returns null instead of throwing.
        if (position < 0 || position >= this.filter.getFilteredItems().size()) {
            return null;
        } else {
            return this.filter.getFilteredItems().get(position);
        }
    }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public final Optional<CharSequence> getFilterConstraint() {
        return this.filter.filterText;
    }
}
