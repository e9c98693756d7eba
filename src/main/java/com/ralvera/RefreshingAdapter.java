/*
 * notifyDataSetChanged posts the notification through the main-thread executor, so it may be
 * called from any thread. notifyDataSetChangedNow notifies directly.
 */
package com.ralvera;

import android.widget.BaseAdapter;

public abstract class RefreshingAdapter extends BaseAdapter {
    protected final MainThreadExecutor executor = MainThreadExecutor.getInstance();
    /**
     * One task instance is reused for every posted refresh.
     */
    protected final Runnable refreshTask = new RefreshTask();

    protected final void notifyDataSetChangedNow() {
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        executor.execute(this.refreshTask);
    }

    public final class RefreshTask implements Runnable {
        protected RefreshTask() { }

        @Override
        public final void run() {
            RefreshingAdapter.this.notifyDataSetChangedNow();
        }
    }
}
