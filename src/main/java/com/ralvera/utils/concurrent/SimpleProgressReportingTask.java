/*
 * Base for progress-reporting tasks that leaves call() and abort() to subclasses and hands
 * observer registration and progress notices to one ProgressObservableDelegate.
 */
package com.ralvera.utils.concurrent;

import com.ralvera.utils.observers.ProgressObservableDelegate;
import com.ralvera.utils.observers.ProgressObserver;

public abstract class SimpleProgressReportingTask<V> implements ProgressReportingTask<V> {

    protected final ProgressObservableDelegate progressObservableDelegate = new ProgressObservableDelegate();

    @Override
    public abstract void abort();

    @Override
    public boolean addProgressObserver(ProgressObserver listener) {
        return progressObservableDelegate.addProgressObserver(listener);
    }

    @Override
    public abstract V call() throws Exception;

    /**
     * Subclasses call this with the work done so far and the total, and both numbers pass
     * unchanged to the delegate.
     */
    public void notifyProgress(long progress, long total) {
        progressObservableDelegate.notifyProgress(progress, total);
    }

    @Override
    public boolean removeProgressObserver(ProgressObserver listener) {
        return progressObservableDelegate.removeProgressObserver(listener);
    }

}
