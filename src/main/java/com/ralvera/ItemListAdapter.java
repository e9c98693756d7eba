package com.ralvera;

import android.support.v7.widget.RecyclerView;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.ralvera.utils.observers.Observer;

/**
 * A recycler adapter over the items of an observable source; it copies the items out of the
 * source each time the source changes.
 */
public abstract class ItemListAdapter<T, S extends Observable> extends RecyclerView.Adapter<TypedViewHolder> implements Clearable {
    private final S source;
    private final Function<S, ImmutableList<? extends T>> copier;
    private final Observer<Object> sourceObserver = new Observer<Object>() {
        @Override
        public void handleUpdate(Object changed) {
            refresh();
        }
    };
    private ImmutableList<? extends T> items = ImmutableList.of();

    @SuppressWarnings("unchecked")
    protected ItemListAdapter(S source, Function<S, ImmutableList<? extends T>> copier) {
        this.source = source;
        this.copier = copier;
        source.addObserver(sourceObserver);
    }

    public final void refresh() {
        items = copier.apply(source);
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void clear() {
        source.removeObserver(sourceObserver);
    }

    /**
     * The items as last copied out of the source.
     */
    public final ImmutableList<? extends T> getItems() {
        return items;
    }
}
