/*
 * Filters a list taken from a supplier using a predicate over pairs of item and filter text, then
 * pushes the result into a BaseAdapter. performFiltering builds the result on the Filter's worker
 * thread. publishResults stores that result with the constraint and notifies the adapter. Empty
 * text stores an absent result, so getFilteredItems falls back to the live unfiltered list instead
 * of a snapshot.
 */
package com.ralvera;

import android.widget.BaseAdapter;
import android.widget.Filter;

import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

public class ListFilter<T> extends Filter {
    /**
     * The field is public and mutable. It is absent before any publish, or when the last published
     * text was empty.
     */
    public Optional<CharSequence> filterText = Optional.absent();

    private Optional<ImmutableList<T>> filteredItems = Optional.absent();

    private @NonNull final BaseAdapter adapter;
    private @NonNull final Predicate<Pair<T, CharSequence>> filteringPredicate;
    private @NonNull final Supplier<ImmutableList<T>> unfilteredSupplier;

    public ListFilter(
            @NonNull BaseAdapter adapter,
            @NonNull Predicate<Pair<T, CharSequence>> filteringPredicate,
            @NonNull Supplier<ImmutableList<T>> unfilteredDataSupplier) {
        super();
        this.adapter = adapter;
        this.filteringPredicate = filteringPredicate;
        this.unfilteredSupplier = unfilteredDataSupplier;
    }

    public final ImmutableList<T> getFilteredItems() {
        // or(Supplier) calls the supplier only when no filtered snapshot is stored.
        return this.filteredItems.or(this.unfilteredSupplier);
    }

    @Override
    protected final FilterResults performFiltering(CharSequence filterText) {
        final FilterResults result = new FilterResults();

        final ImmutableList<T> unfiltered = this.unfilteredSupplier.get();

        final Optional<ImmutableList<T>> filteredList;

        if (StringUtils2.isEmpty(filterText)) {
            filteredList = Optional.absent();
        } else {
            // Identity plus a constant of this text yields, for each item, a pair of the item and
            // the text, so the two-argument predicate fits Predicates.compose.
            final Function<T, ? extends Pair<T, CharSequence>> itemWithFilter =
                    FunctionCombinators.zipFunctions(
                            Functions.<T>identity(),
                            Functions.<CharSequence>constant(filterText));

            // copyOf takes a snapshot, so later changes behind the supplier do not reach this
            // result until filtering runs again.
            filteredList = Optional.of(
                ImmutableList.copyOf(
                    FluentIterable.from(unfiltered)
                            .filter(Predicates.compose(
                                    this.filteringPredicate,
                                    itemWithFilter))));
        }

        // values carries an Optional, not a list; publishResults casts it back.
        result.values = filteredList;

        return result;
    }

    @SuppressWarnings("unchecked") // Cast list to generic list, it's ok since it contains only values of that type
    @Override
    protected final void publishResults(CharSequence filterText, FilterResults results) {
        // The same emptiness test as performFiltering keeps filterText and filteredItems both
        // absent or both present.
        this.filterText = StringUtils2.isEmpty(filterText)
                ? Optional.<CharSequence>absent()
                : Optional.of(filterText);
        this.filteredItems = (Optional<ImmutableList<T>>) results.values;

        this.adapter.notifyDataSetChanged();
    }
}
