package com.ralvera.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.utils.observers.ProgressObservable;

/**
 * A listenable future whose progress can be observed while it runs.
 */
public interface ProgressListenableFuture<V> extends ListenableFuture<V>, ProgressObservable {
}
