/*
 * Adds text filtering to an ObservableListAdapter whose items come from an asynchronous loader.
 * ItemFilter reads the loaded list through UnfilteredSupplier and tests each item through
 * FilterPredicate, which forwards to the subclass's matchesFilter. getItems is overridden to
 * return the filtered list, so the base class's getCount, getItem and iteration all see filtered
 * items. getUnfilteredItems and getUnfilteredCount reach the loaded list through super.
 */
package com.ralvera;

import android.widget.Filter;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.base.Predicate;

public abstract class FilterableObservableAdapter<T, O extends Observable<O>>
        extends ObservableListAdapter<T, O>
        implements FilterableAdapter {

    public final ItemFilter filter;

    public FilterableObservableAdapter(O source, Function<O, ImmutableList<? extends T>> loader) {
        super(source, loader);
        this.filter = new ItemFilter();
    }

    public abstract boolean matchesFilter(T item, CharSequence text);

    @Override
    public final int getUnfilteredCount() {
        return super.getItems().size();
    }

    @Override
    public final Filter getFilter() {
        return this.filter;
    }

    @Override
    public final ImmutableList<T> getItems() {
        return this.filter.getFilteredItems();
    }

    protected final ImmutableList<T> getUnfilteredItems() {
        return super.getItems();
    }

    @Override
    public final Optional<CharSequence> getFilterConstraint() {
        return this.filter.filterText;
    }

    final class ItemFilter extends ListFilter<T> {
        public ItemFilter() {
            super(
                    FilterableObservableAdapter.this,
                    new FilterPredicate(),
                    new UnfilteredSupplier());
        }
    }

    final class UnfilteredSupplier implements Supplier<ImmutableList<T>> {
        @Override
        public final ImmutableList<T> get() {
            // The supplier is queried afresh on each call, so a filter run after a reload uses the
            // newest loaded items.
            return FilterableObservableAdapter.this.getUnfilteredItems();
        }
    }

    final class FilterPredicate implements Predicate<Pair<T, CharSequence>> {
        @Override
        public final boolean apply(@Nonnull Pair<T, CharSequence> entry) {
            // Left is the item and right is the filter text, matching how ListFilter builds each
            // pair.
            return FilterableObservableAdapter.this.matchesFilter(entry.getLeft(), entry.getRight());
        }
    }
}
