/*
 * A cancellable callable whose progress observers can register while it runs.
 */
package com.ralvera;

public interface ProgressTask<V> extends CancellableCallable<V>, ProgressObservable {
}
