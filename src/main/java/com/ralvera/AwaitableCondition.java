package com.ralvera;

import com.google.common.base.Predicate;
import com.google.common.util.concurrent.SettableFuture;
import com.ralvera.utils.observers.Observer;

/**
 * Completes {@link #future} with the observable once a predicate holds for it: checked at once and
 * again on each of its notifications; then it stops observing.
 */
public final class AwaitableCondition<T extends Observable<T>> implements Observer<T> {
    public final SettableFuture<T> future = SettableFuture.create();

    private final T source;
    private final Predicate<? super T> predicate;

    private AwaitableCondition(final T source, final Predicate<? super T> predicate) {
        this.source = Preconditions.checkNotNull(source);
        this.predicate = Preconditions.checkNotNull(predicate);
    }

    public static <T extends Observable<T>> AwaitableCondition<T> of(final T source, final Predicate<? super T> predicate) {
        final AwaitableCondition<T> condition = new AwaitableCondition<T>(source, predicate);
        source.addObserver(condition);
        condition.handleUpdate(source);
        return condition;
    }

    @Override
    public void handleUpdate(final T value) {
        if (!future.isDone() && predicate.apply(value)) {
            source.removeObserver(this);
            future.set(value);
        }
    }
}
