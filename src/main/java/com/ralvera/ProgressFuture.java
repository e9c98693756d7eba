/*
 * A Guava ListenableFuture whose progress can also be observed.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;

public interface ProgressFuture<T> extends ListenableFuture<T>, ProgressObservable {
}
