package com.ralvera.utils.concurrent;

import com.ralvera.utils.observers.ProgressObservable;

import java.util.concurrent.Callable;

/**
 * A task that reports its progress and can be aborted from another thread while call() runs.
 */
public interface ProgressReportingTask<V> extends Callable<V>, ProgressObservable {
    void abort();
}
