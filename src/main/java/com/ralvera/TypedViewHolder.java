package com.ralvera;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A recycler view holder of a view of a known type.
 */
public class TypedViewHolder<V extends View> extends RecyclerView.ViewHolder {
    public final V view;

    public TypedViewHolder(V view) {
        super(view);
        this.view = view;
    }
}
