/*
 * Loads further pages for a scrolling list from a LoadSource, holding at most one load in
 * loadTask. Start and end of loading are reported to an optional LoadListener together with the
 * loader's direction. loadMore starts a load only when a source is set, the source has more, and
 * no future is pending; setSource cancels the current load before switching. When a load finishes,
 * success keeps hasMore true. A failure sets it false and, through the application's executor,
 * reports that loading stopped and shows a connection-lost notice.
 */
package com.ralvera;

import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.util.view.scroll.LoadingDirection;
import com.ralvera.utils.Try;
import com.google.common.util.concurrent.ListenableFuture;

public final class ScrollLoader implements Clearable {
    private ScrollLoader.LoadSource source;
    final CancellableTask<Void> loadTask = new ScrollLoader.LoadObserver((byte) 0);
    boolean hasMore = true;
    private final LoadingDirection direction;
    public ScrollLoader.LoadListener listener;

    private ScrollLoader(LoadingDirection direction, ScrollLoader.LoadListener listener) {
        this.direction = direction;
        this.listener = listener;
    }

    public static ScrollLoader create(LoadingDirection direction) {
        return new ScrollLoader(direction, null);
    }

    public static ScrollLoader createWithListener(LoadingDirection direction, ScrollLoader.LoadListener loadListener) {
        return new ScrollLoader(direction, loadListener);
    }

    public final void loadMore() {
        if(this.source != null && this.source.hasNext() && !this.loadTask.hasFuture()) {
            this.loadTask.setFuture(this.source.newLoad());
            this.notifyListener(true);
        }
    }

    public final int getPageSize() {
        // While hasMore holds the page size is 10; after a failed load it becomes 0.
        return this.hasMore?10:0;
    }

    public final void setSource(ScrollLoader.LoadSource source) {
        this.loadTask.cancelCurrent();
        this.source = source;
    }

    final void notifyListener(boolean isLoading) {
        if(this.listener != null) {
            this.listener.onLoad(this.direction, isLoading);
        }

    }

    @Override
    public final void clear() {
        this.loadTask.clear();
    }

    final class LoadObserver extends CancellableTask<Void> {
        private LoadObserver() {
        }

        @Override
        public final void onFutureSet(ListenableFuture<? extends Void> future) {
            super.onFutureSet(future);
            // Reports loading as true or false according to whether loadTask holds a future once
            // the superclass has recorded this one.
            notifyListener(loadTask.hasFuture());
        }

        @Override
        public final void onResult(Try<Void> result) {
            boolean hasMore = result.isSuccess();
            ScrollLoader.this.hasMore = hasMore;
            if(hasMore) {
                notifyListener(loadTask.hasFuture());
            } else {
                // The stop report and the notice are posted to the application's executor instead
                // of running inside this callback.
                WiperApplication.getInstance().getExecutor().post(new Runnable() {
                    @Override
                    public final void run() {
                        notifyListener(false);
                        UiUtils.showConnectionLost();
                    }
                });
            }

        }

        LoadObserver(byte b) {
            this();
        }
    }

    public interface LoadSource {
        boolean hasNext();
        ListenableFuture<Void> newLoad();
    }

    public interface LoadListener {
        void onLoad(LoadingDirection direction, boolean loading);
    }
}
