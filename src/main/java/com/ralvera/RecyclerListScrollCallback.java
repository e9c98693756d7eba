package com.ralvera;

import android.support.v7.widget.RecyclerView;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * What RecyclerScrollHelper does when the list is scrolled to one of its ends: loads the next
 * page of the helper's source and, once it has arrived, refreshes `adapter`.
 */
public final class RecyclerListScrollCallback {
    public RecyclerView.Adapter<?> adapter;

    private ListenableFuture<Void> pending;

    /**
     * Starts one page load unless one is still running; returns whether a load was started.
     */
    public boolean onEndReached(final MovieList source) {
        if (source == null || (pending != null && !pending.isDone()) || !source.isLoadNeeded()) {
            return false;
        }
        final ListenableFuture<Void> load = source.load();
        pending = load;
        load.addListener(new Runnable() {
            @Override
            public void run() {
                final RecyclerView.Adapter<?> current = adapter;
                if (current != null) {
                    current.notifyDataSetChanged();
                }
            }
        }, MainThreadExecutor.getInstance());
        return true;
    }

    public boolean isLoading() {
        return pending != null && !pending.isDone();
    }

    public void cancel() {
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
    }
}
