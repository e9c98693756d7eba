package com.ralvera;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A recycler row that is one view.
 */
public class ItemViewHolder<V extends View> extends RecyclerView.ViewHolder {
    public final V view;

    public ItemViewHolder(V view) {
        super(view);
        this.view = view;
    }
}
