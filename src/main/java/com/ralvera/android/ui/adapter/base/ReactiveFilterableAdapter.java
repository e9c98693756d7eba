package com.ralvera.android.ui.adapter.base;

import android.text.TextUtils;
import android.widget.Filter;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ralvera.utils.observers.Observable;

import java.util.List;

/**
 * Reactive adapter that can narrow its items to those matching a filter text.
 */
public abstract class ReactiveFilterableAdapter<Item, T extends Observable<T>> extends ReactiveAdapter<Item, T> implements FilterableAdapter {
    private Optional<CharSequence> currentFilter = Optional.absent();
    private List<Item> filtered;
    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            return new FilterResults();
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            currentFilter = Optional.fromNullable(constraint);
            filtered = applyFilter(ReactiveFilterableAdapter.super.getData());
            notifyDataSetChanged();
        }
    };

    protected ReactiveFilterableAdapter(T source) {
        super(source);
    }

    protected abstract boolean isItemMatchesFilter(Item item, CharSequence filter);

    @Override
    protected void setData(List<Item> data) {
        filtered = applyFilter(data);
        super.setData(data);
    }

    private List<Item> applyFilter(List<Item> items) {
        CharSequence constraint = currentFilter.orNull();
        if (TextUtils.isEmpty(constraint)) {
            return null;
        }
        ImmutableList.Builder<Item> matching = ImmutableList.builder();
        for (Item item : items) {
            if (isItemMatchesFilter(item, constraint)) {
                matching.add(item);
            }
        }
        return matching.build();
    }

    @Override
    public List<Item> getData() {
        return filtered == null ? super.getData() : filtered;
    }

    @Override
    public int getUnfilteredCount() {
        return super.getData().size();
    }

    @Override
    public Optional<CharSequence> getCurrentFilter() {
        return currentFilter;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }
}
