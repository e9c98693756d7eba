/*
 * Adds endless scrolling to a ListView by loading more data when the user scrolls near either end.
 * One LoadingHelper per direction owns a progress view, shown as the list header for UP and the
 * footer for DOWN, and watches the future returned by that direction's DataLoader. onScroll starts
 * a load only after the scroll state has gone idle at least once since the last load call. A
 * failed load shrinks that direction's trigger distance to zero until a later load succeeds.
 * destroy releases both helpers.
 */
package com.ralvera.android.ui.widget.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.Wiper;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.util.view.CenteredProgressBarView;
import com.ralvera.android.utils.OperationListener;
import com.ralvera.utils.Destroyable;
import com.ralvera.utils.Try;

import java.util.Map;

public class EndlessListView extends ListView implements AbsListView.OnScrollListener, Destroyable {
    private static final int INVISIBLE_ITEMS_TO_LOAD = 10;

    /**
     * Immutable map built in init with exactly one helper per direction, so get() on either
     * direction never returns null.
     */
    private Map<LoadingDirection, LoadingHelper> loadingHelpers;
    /**
     * Starts false and becomes true only in onScrollStateChanged on idle, so nothing loads before
     * the first idle state. It is cleared whenever a load is requested, even if the loader then
     * declines.
     */
    private boolean newScrollEvent;

    /**
     * loadMoreData calls loadData only after canLoadData returns true; the returned future decides
     * when the progress view hides.
     */
    public interface DataLoader {
        public boolean canLoadData();
        public ListenableFuture<Void> loadData();
    }

    public EndlessListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public EndlessListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EndlessListView(Context context) {
        super(context);
        init();
    }

    /**
     * Every constructor calls this, so the header and footer progress views are added before any
     * adapter is set.
     */
    private void init() {
        Context context = getContext();
        this.loadingHelpers = ImmutableMap.of(
                LoadingDirection.UP, LoadingHelper.of(LoadingDirection.UP, context),
                LoadingDirection.DOWN, LoadingHelper.of(LoadingDirection.DOWN, context));

        addHeaderView(this.loadingHelpers.get(LoadingDirection.UP).getProgressView());
        addFooterView(this.loadingHelpers.get(LoadingDirection.DOWN).getProgressView());

        setOnScrollListener(this);
    }

    public void setScrollUpLoader(DataLoader listener) {
        this.loadingHelpers.get(LoadingDirection.UP).setLoader(listener);
    }

    public void setScrollDownLoader(DataLoader listener) {
        this.loadingHelpers.get(LoadingDirection.DOWN).setLoader(listener);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean isListNotEmpty;
        {
            ListAdapter adapter = getAdapter();
            // Subtracts the header and footer counts, so the two progress views on their own do
            // not count as content and cannot trigger loads in an empty list.
            isListNotEmpty = adapter != null
                && ((adapter.getCount() - getHeaderViewsCount() - getFooterViewsCount()) > 0);
        }

        if (isListNotEmpty && this.newScrollEvent) {
            LoadingHelper loadingUpHelper = this.loadingHelpers.get(LoadingDirection.UP);
            LoadingHelper loadingDownHelper = this.loadingHelpers.get(LoadingDirection.DOWN);

            // Index just past the last visible row. With 50 items, the threshold 10, first row 32
            // and 8 rows visible, 40 >= 50 - 10 triggers a DOWN load.
            int indexOfBottomVisibleItem = visibleItemCount + firstVisibleItem;
            if ((indexOfBottomVisibleItem >= (totalItemCount - loadingDownHelper.getInvisibleItemsCountToLoad()))
                    && !loadingDownHelper.isLoading()) {
                loadingDownHelper.loadMoreData();
                this.newScrollEvent = false;
            }
            // Both checks can pass in one call when the list is short, so both directions may
            // start loading together.
            if ((firstVisibleItem <= loadingUpHelper.getInvisibleItemsCountToLoad())
                    && !loadingUpHelper.isLoading()) {
                loadingUpHelper.loadMoreData();
                this.newScrollEvent = false;
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Re-arms loading only after scrolling stops.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            this.newScrollEvent = true;
        }
    }

    @Override
    public void destroy() {
        for (LoadingHelper loadingHelper : this.loadingHelpers.values()) {
            loadingHelper.destroy();
        }
    }

    private enum LoadingDirection {
        UP, DOWN
    }

    /**
     * Ties one direction's loader, progress view and operation listener together; isLoading is
     * true while the listener has a pending operation.
     */
    private static class LoadingHelper implements Destroyable {
        private boolean lastOperationSuccess = true;
        private final OperationListener<Void> listener = new LoadingListener();
        private final LoadingDirection direction;
        private final CenteredProgressBarView progressView;
        private DataLoader loader;

        private LoadingHelper(LoadingDirection direction, CenteredProgressBarView progressView) {
            this.direction = direction;
            this.progressView = progressView;
        }

        public static LoadingHelper of(LoadingDirection direction, Context context) {
            return new LoadingHelper(direction, CenteredProgressBarView.create(context));
        }

        public void setLoader(DataLoader loader) {
            // The listener's running operation is cancelled before the loader is swapped.
            this.listener.cancelRunningOperation();
            this.loader = loader;
        }

        public void loadMoreData() {
            if ((this.loader != null) && this.loader.canLoadData()) {
                // A second call while a load is pending does nothing, so one direction never runs
                // two loads at once.
                if (!this.listener.hasPendingOperation()) {
                    this.listener.watchForOperation(this.loader.loadData());
                    this.progressView.setVisible(true);
                }
            }
        }

        private void updateProgressVisibility(boolean hasResult) {
            if (hasResult) {
                this.progressView.setVisible(this.isLoading());
            } else {
                // On failure the progress view stays up for a delayed second, then hides and a
                // connection-lost toast is shown.
                WiperApplication.getInstance().getExecutor().postDelayedOneSecond(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setVisible(false);
                        Wiper.showConnectionLostToast();
                    }
                });
            }
        }

        public boolean isLoading() {
            return this.listener.hasPendingOperation();
        }

        public int getInvisibleItemsCountToLoad() {
            // Returns 10 after a success and 0 after a failure, so a retry needs the first row or
            // the last row actually on screen.
            return this.lastOperationSuccess ? INVISIBLE_ITEMS_TO_LOAD : 0;
        }

        @Override
        public void destroy() {
            this.listener.destroy();
        }

        public LoadingDirection getDirection() {
            return direction;
        }

        public OperationListener<Void> getListener() {
            return listener;
        }

        public DataLoader getLoader() {
            return loader;
        }

        public CenteredProgressBarView getProgressView() {
            return progressView;
        }

        private class LoadingListener extends OperationListener<Void> {

            @Override
            protected void operationStarted(ListenableFuture<? extends Void> operation) {
                super.operationStarted(operation);
                updateProgressVisibility(true);
            }

            @Override
            protected void operationFinished(Try<Void> result) {
                // Records the outcome before updating the view, so the next onScroll uses the new
                // threshold.
                boolean success = result.isSuccess();
                lastOperationSuccess = success;
                updateProgressVisibility(success);
            }
        }
    }
}
