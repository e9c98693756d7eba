/*
 * A two-argument function that builds an AsyncPersister from a Persister and an executor, just as
 * AsyncPersister.of does.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListeningExecutorService;

public final class AsyncPersisterFactory<T> implements BinaryFunction<Persister<T>, ListeningExecutorService, AsyncPersister<T>> {
    @Override public final AsyncPersister<T> apply2(Persister<T> persister, ListeningExecutorService executor) {
        return new AsyncPersister<T>(persister, executor);
    }
}
