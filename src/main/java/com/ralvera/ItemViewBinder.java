/*
 * Builds list row views for a typed adapter. getView reuses the recycled view or asks the subclass
 * to create one, then has the subclass bind the item at that position.
 */
package com.ralvera;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import lombok.NonNull;

public abstract class ItemViewBinder<V extends View, T> {
    private @NonNull final TypedListAdapter<T> adapter;

    public ItemViewBinder(@NonNull TypedListAdapter<T> adapter) {
        this.adapter = adapter;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        final T item = this.adapter.getItem(position);

        final Context context = parent.getContext();
        // The cast is unchecked, so a convertView passed in must be a V created by this binder's
        // createView.
        @SuppressWarnings("unchecked")
        V view = (V) (convertView != null
                ? convertView
                : createView(context));

        bindView(view, item, position);

        return view;
    }

    public abstract void bindView(V view, T item, int position);

    public abstract V createView(Context context);
}
