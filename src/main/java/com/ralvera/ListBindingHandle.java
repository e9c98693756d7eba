package com.ralvera;

import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Holds a list view's adapter binding so a screen can drop it when it goes away.
 */
public final class ListBindingHandle {
    private final ListView listView;

    private ListBindingHandle(final ListView listView) {
        this.listView = listView;
    }

    public static ListBindingHandle bind(final ListView listView) {
        return new ListBindingHandle(listView);
    }

    public void setAdapter(final ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void release() {
        listView.setAdapter(null);
    }
}
