package com.ralvera;

/**
 * A future whose progress events can be observed while it is still running.
 */
public interface ProgressFuture<T> extends ListenableFuture<T>, ProgressObservable {
}
