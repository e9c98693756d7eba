package com.ralvera.core.storage.persister;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import lombok.RequiredArgsConstructor;

/**
 * The generated constructor takes delegate, transformation and reverseTransformation in field
 * order, as the of factory passes them.
 */
@RequiredArgsConstructor
public class ProxyPersister<I, O> implements Persister<I> {
    public static <I, O> ProxyPersister<I, O> of(Persister<O> delegate, Function<? super I, ? extends O> transformation, Function<? super O, ? extends I> reverseTransformation) {
        return new ProxyPersister<I, O>(delegate, transformation, reverseTransformation);
    }


    private final Persister<O> delegate;
    private final Function<? super I, ? extends O> transformation;
    private final Function<? super O, ? extends I> reverseTransformation;

    @Override
    public Iterable<I> restore() {
        // Unlike the write paths, nulls returned by reverseTransformation are not filtered out of
        // the restored items.
        return Iterables.transform(delegate.restore(), reverseTransformation);
    }

    @Override
    public void overwrite(Iterable<? extends I> data) {
        delegate.overwrite(filteredTransform(data, transformation));
    }

    @Override
    public void putUpdate(Iterable<? extends I> data) {
        delegate.putUpdate(filteredTransform(data, transformation));
    }

    @Override
    public void remove(Iterable<? extends I> data) {
        delegate.remove(filteredTransform(data, transformation));
    }

    @Override
    public void cleanup() {
        delegate.cleanup();
    }


    /**
     * Nulls are filtered after transformation, so an item the function maps to null is skipped.
     * For example, three inputs where one maps to null reach the delegate as two items.
     */
    private static <I, O> Iterable<? extends O> filteredTransform(Iterable<? extends I> data, Function<? super I, ? extends O> transformation) {
        return Iterables.filter(Iterables.transform(data, transformation), Predicates.notNull());
    }
}
