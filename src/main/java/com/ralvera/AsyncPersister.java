/*
 * load and clear reuse one prebuilt Callable each, while save, add and remove wrap the given
 * iterable in a new Runnable. The iterable is passed on as given, so the Persister reads it only
 * when the task runs and sees changes made before then. A single-threaded executor runs the tasks
 * in submission order; a pool may run a save and a remove at the same time.
 */
package com.ralvera;

import java.util.concurrent.Callable;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Runs each Persister operation as a task on the given ListeningExecutorService and returns its
 * ListenableFuture.
 */
public class AsyncPersister<T> {
    public final Persister<T> persister;
    public final ListeningExecutorService executor;

    private final LoadTask loadTask;
    private final ClearTask clearTask;

    final class LoadTask implements Callable<Iterable<T>> {
        @Override public final Iterable<T> call() {
            return persister.readAll();
        }
    }

    final class ClearTask implements Callable<Void> {
        @Override public final Void call() {
            persister.clear();
            return GeneralUtils.nullVoid;
        }
    }

    public AsyncPersister(Persister<T> persister, ListeningExecutorService executor) {
        this.loadTask = new LoadTask();
        this.clearTask = new ClearTask();
        this.persister = persister;
        this.executor = executor;
    }

    public static <T> AsyncPersister<T> of(Persister<T> persister, ListeningExecutorService executor) {
        return new AsyncPersister<T>(persister, executor);
    }

    public final ListenableFuture<Iterable<T>> load() {
        return executor.submit(loadTask);
    }

    public final ListenableFuture<Void> save(final Iterable<? extends T> objects) {
        // submit with a result completes the future with nullVoid; an exception from the
        // Persister, such as JsonFilePersister's UnsupportedOperationException, only fails the
        // returned future and is not thrown to the caller.
        return executor.submit(new Runnable() {
            @Override public final void run() {
                persister.replaceAll(objects);
            }}, GeneralUtils.nullVoid);
    }


    public final ListenableFuture<Void> clear() {
        return executor.submit(clearTask);
    }

    public final ListenableFuture<Void> add(final Iterable<? extends T> objects) {
        return executor.submit(new Runnable() {
            @Override public final void run() {
                persister.createOrUpdate(objects);
            }}, GeneralUtils.nullVoid);
    }

    public final ListenableFuture<Void> remove(final Iterable<? extends T> objects) {
        return executor.submit(new Runnable() {
            @Override public final void run() {
                persister.delete(objects);
            }}, GeneralUtils.nullVoid);
    }

    @Override public String toString() {
        return "AsyncPersister.of(" + persister + ") with executor " + executor;
    }
}
