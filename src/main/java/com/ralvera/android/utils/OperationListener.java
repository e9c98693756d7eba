package com.ralvera.android.utils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.MainThreadExecutor;
import com.ralvera.utils.Try;

import java.util.concurrent.Executor;

/**
 * Watches one operation at a time: a new operation cancels the one before it, and only the result
 * of the latest one reaches operationFinished, on the given executor (the main thread by default).
 */
public abstract class OperationListener<T> {
    private final Executor executor;
    private ListenableFuture<? extends T> operation;
    private boolean destroyed;

    public OperationListener() {
        this(MainThreadExecutor.getInstance());
    }

    public OperationListener(Executor executor) {
        this.executor = executor;
    }

    public <U extends T> ListenableFuture<U> watchForOperation(final ListenableFuture<U> newOperation) {
        cancelRunningOperation();
        operation = newOperation;
        operationStarted(newOperation);
        Futures.addCallback(newOperation, new FutureCallback<U>() {
            @Override
            public void onSuccess(U result) {
                finish(newOperation, Try.<T>success(result));
            }

            @Override
            public void onFailure(Throwable t) {
                finish(newOperation, Try.<T>failure(t));
            }
        }, executor);
        return newOperation;
    }

    private void finish(ListenableFuture<?> finished, Try<T> result) {
        if (!destroyed && finished == operation) {
            operationFinished(result);
        }
    }

    public boolean hasPendingOperation() {
        return operation != null && !operation.isDone();
    }

    public void cancelRunningOperation() {
        if (hasPendingOperation()) {
            operation.cancel(true);
        }
    }

    public void destroy() {
        cancelRunningOperation();
        destroyed = true;
    }

    protected void operationStarted(ListenableFuture<? extends T> operation) {
    }

    protected abstract void operationFinished(Try<T> result);
}
