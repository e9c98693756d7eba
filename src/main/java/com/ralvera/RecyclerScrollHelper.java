package com.ralvera;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.ralvera.android.ui.util.view.scroll.LoadingDirection;

import java.util.EnumMap;
import java.util.Map;

/**
 * Endless scrolling of a RecyclerView over a MovieList: when the last visible item comes within
 * `threshold` items of the end, the DOWN callback loads the next page of `source`.
 */
public final class RecyclerScrollHelper extends RecyclerView.OnScrollListener {
    private static final int DEFAULT_THRESHOLD = 5;

    public final Map<LoadingDirection, RecyclerListScrollCallback> callbacks = new EnumMap<>(LoadingDirection.class);
    public MovieList source;

    private final RecyclerView recyclerView;
    private final LinearLayoutManager layoutManager;
    private final int threshold;

    public RecyclerScrollHelper(RecyclerView recyclerView, LinearLayoutManager layoutManager) {
        this(recyclerView, layoutManager, DEFAULT_THRESHOLD);
    }

    public RecyclerScrollHelper(RecyclerView recyclerView, LinearLayoutManager layoutManager, int threshold) {
        this.recyclerView = Preconditions.checkNotNull(recyclerView);
        this.layoutManager = Preconditions.checkNotNull(layoutManager);
        this.threshold = threshold;
        callbacks.put(LoadingDirection.DOWN, new RecyclerListScrollCallback());
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        if (dy <= 0) {
            return;
        }
        final int itemCount = layoutManager.getItemCount();
        final int lastVisible = layoutManager.findLastVisibleItemPosition();
        if (itemCount > 0 && lastVisible >= itemCount - 1 - threshold) {
            callbacks.get(LoadingDirection.DOWN).onEndReached(source);
        }
    }

    /**
     * Stops listening and cancels a page load still running.
     */
    public void release() {
        recyclerView.removeOnScrollListener(this);
        for (RecyclerListScrollCallback callback : callbacks.values()) {
            callback.cancel();
        }
    }
}
