package com.ralvera;

import com.google.common.base.Predicates;

public class ProxyPersister<I, O> implements Persister<I> {
    private final Persister<O> persister;
    private final Converter<I, O> converter;

    public ProxyPersister(Persister<O> persister, Converter<I, O> converter) {
        this.persister = persister;
        this.converter = converter;
    }

    public static <T, U> ProxyPersister<T, U> create(Persister<U> persister, Converter<T, U> converter) {
        return new ProxyPersister<>(persister, converter);
    }

    /**
     * Converts each value forward, then filters the results before they are handed to the inner
     * persister.
     */
    private Iterable<O> mapAll(Iterable<? extends I> values) {
        return CollectionUtils.filter(
                CollectionUtils.transform(values, Converters.forwardFunction(this.converter)),
                Predicates.<O>notNull());
    }

    @Override
    public final Iterable<I> readAll() {
        return CollectionUtils.transform(this.persister.readAll(), Converters.backwardFunction(this.converter));
    }

    @Override
    public void replaceAll(Iterable<? extends I> items) {
        this.persister.replaceAll(mapAll(items));
    }

    @Override
    public final void clear() {
        this.persister.clear();
    }

    @Override
    public void createOrUpdate(Iterable<? extends I> values) {
        this.persister.createOrUpdate(mapAll(values));
    }

    public Persister<O> getPersister() {
        return persister;
    }

    @Override
    public void delete(Iterable<? extends I> values) {
        this.persister.delete(mapAll(values));
    }

    @Override
    public String toString() {
        // Shows only the wrapped persister, not the converter.
        return "ProxyPersister.of("+this.persister+")";
    }
}
