/*
 * Loading frame whose content is a RecyclerView inside a SwipeRefreshLayout, whose spinner tracks
 * requests held by the parent's requestObserver. A subclass fills the view fields and then calls
 * setUpList. updateVisibility starts the spinner after 500 ms while a request is pending and
 * otherwise schedules it off. setLoadingState shows the connection-lost message when needed,
 * restores the stored empty-view flag and schedules the spinner off. Delayed starts are tracked so
 * a stop can cancel one that has not run yet.
 */
package com.ralvera.android.ui.util.view.scroll;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.ui.util.layout.LoadingFrameLayout;
import com.ralvera.android.ui.util.view.EmptyResultView;
import com.ralvera.UiUtils;
import com.ralvera.DividerItemDecoration;
import com.ralvera.ViewUtils;

public class FetchableLoadingListView extends LoadingFrameLayout {

    protected EmptyResultView emptyResultView;
    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeRefresh;

    /**
     * Created by the field initialiser, so it exists before the subclass assigns recyclerView;
     * getLayoutManager hands out this same instance.
     */
    private final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
    /**
     * Remembered so the empty view can be shown once a request completes, even if the flag was set
     * while one was pending.
     */
    private boolean emptyViewVisible;
    /**
     * Holds only a delayed start; RefreshRunnable clears it when it runs.
     */
    private Optional<RefreshRunnable> pendingRefresh = Optional.absent();

    public FetchableLoadingListView(final Context context) {
        this(context, null);
    }

    public FetchableLoadingListView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FetchableLoadingListView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Cancels a start still waiting out its delay, so a quick request never shows the spinner,
     * then posts a stop after the same 500 ms. Example: a start posted at t=0 and a stop requested
     * at t=200 ms removes the start and sets refreshing to false at t=700 ms.
     */
    private void scheduleRefreshStop() {
        if (pendingRefresh.isPresent()) {
            swipeRefresh.removeCallbacks(pendingRefresh.get());
            pendingRefresh = Optional.absent();
        }
        swipeRefresh.postDelayed(new RefreshRunnable(false), 500L);
    }

    /**
     * swipeRefresh and recyclerView must be assigned before this runs.
     */
    protected final void setUpList() {
        swipeRefresh.setColorSchemeResources(R.color.wiper_aqua);

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));

        setContentView(recyclerView);
    }

    public final void setEmptyViewVisible(final boolean value) {
        emptyViewVisible = value;
        // While a request is pending the flag is only stored; setLoadingState applies it later.
        if (!requestObserver.hasFuture()) {
            ViewUtils.setVisibleOrGone(emptyResultView, emptyViewVisible);
        }
    }

    @Override
    public final void setLoadingState(final boolean succeeded, final boolean disConnected) {
        if (disConnected) {
            UiUtils.showConnectionLost();
        }

        // The empty-result view's visibility follows the stored flag.
        ViewUtils.setVisibleOrGone(emptyResultView, emptyViewVisible);

        scheduleRefreshStop();
    }

    @Override
    public final void updateVisibility() {
        // The empty view is hidden at the start of every update and comes back only through
        // setEmptyViewVisible or setLoadingState.
        ViewUtils.setVisibleOrGone(emptyResultView, false);
        if (requestObserver.hasFuture()) {
            // The start is delayed 500 ms and remembered so scheduleRefreshStop can cancel it
            // before it runs.
            final RefreshRunnable runnable = new RefreshRunnable(true);
            swipeRefresh.postDelayed(runnable, 500L);
            pendingRefresh = Optional.of(runnable);
        } else {
            scheduleRefreshStop();
        }
    }

    public LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setEmptyResultText(final String text) {
        emptyResultView.setText(text);
    }

    final class RefreshRunnable implements Runnable {

        private final boolean refreshing;

        public RefreshRunnable(final boolean refreshing) {
            this.refreshing = refreshing;
        }

        @Override
        public final void run() {
            // Once a start has run there is nothing left to cancel, so a later stop just posts its
            // own runnable.
            pendingRefresh = Optional.absent();
            swipeRefresh.setRefreshing(refreshing);
        }
    }
}
