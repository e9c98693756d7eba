package com.ralvera;

import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralvera.android.ui.util.view.scroll.LoadingDirection;

/**
 * Holds a list view's adapter binding so a screen can drop it when it goes away. An adapter that
 * pages (a ScrollLoader.LoadSource) loads its next page when the list is scrolled to its end.
 */
public final class ListBindingHandle implements AbsListView.OnScrollListener {
    private final ListView listView;
    private final ScrollLoader loader = ScrollLoader.create(LoadingDirection.DOWN);

    private ListBindingHandle(final ListView listView) {
        this.listView = listView;
    }

    public static ListBindingHandle bind(final ListView listView) {
        final ListBindingHandle handle = new ListBindingHandle(listView);
        listView.setOnScrollListener(handle);
        return handle;
    }

    public void setAdapter(final ListAdapter adapter) {
        listView.setAdapter(adapter);
        loader.setSource(adapter instanceof ScrollLoader.LoadSource ? (ScrollLoader.LoadSource) adapter : null);
    }

    public void release() {
        listView.setOnScrollListener(null);
        loader.setSource(null);
        listView.setAdapter(null);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loader.loadMore();
        }
    }
}
