/*
 * Narrows ListAdapter's getItem from Object to the item type T.
 */
package com.ralvera;

import android.widget.ListAdapter;

public interface TypedListAdapter<T> extends ListAdapter {
    @Override
    T getItem(int position);
}
