package com.ralvera;

/**
 * Builds an AsyncPersister from a persister and an executor.
 */
public final class AsyncPersisterFactory<T> implements BinaryFunction<Persister<T>, BackgroundExecutor, AsyncPersister<T>> {
    @Override public final AsyncPersister<T> apply2(Persister<T> persister, BackgroundExecutor executor) {
        return new AsyncPersister<T>(persister, executor);
    }
}
