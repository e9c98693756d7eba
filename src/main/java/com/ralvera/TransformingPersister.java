package com.ralvera;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;

public class TransformingPersister<I, O> implements Persister<I> {
    private static final Logger logger = LoggerFactory.getLogger(TransformingPersister.class);
    private final Persister<O> delegate;
    private final Converter<Iterable<I>, Iterable<O>> transformer;

    private TransformingPersister(Persister<O> delegate, Converter<Iterable<I>, Iterable<O>> transformer) {
        this.delegate = delegate;
        this.transformer = transformer;
    }

    public static <I, O> TransformingPersister<I,O> of(Persister<O> persister, Function<? super I, ? extends Iterable<? extends O> > forward) {
        return new TransformingPersister<I, O>(
                persister,
                Converters.ofFunctions(FunctionCombinators.mapIterables(forward), FunctionCombinators.<Iterable<O>,Iterable<I>>unsupportedFunction())
        );
    }

    @Override public final Iterable<I> readAll() {
        return transformer.backward(delegate.readAll());
    }

    @Override public final void replaceAll(Iterable<? extends I> objects) {
        delegate.replaceAll(transformer.forward(TransformingPersister.<I>widen(objects)));
    }

    @Override public final void clear() {
        delegate.clear();
    }

    @Override public final void createOrUpdate(Iterable<? extends I> objects) {
        delegate.createOrUpdate(transformer.forward(TransformingPersister.<I>widen(objects)));
    }

    @Override public final void delete(Iterable<? extends I> objects) {
        delegate.delete(transformer.forward(TransformingPersister.<I>widen(objects)));
    }

    /** A read-only view of the values as an Iterable of I (no copy). */
    @SuppressWarnings("unchecked")
    private static <I> Iterable<I> widen(Iterable<? extends I> values) {
        return (Iterable<I>) values;
    }
}
