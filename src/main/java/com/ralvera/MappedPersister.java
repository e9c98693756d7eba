package com.ralvera;

import com.google.common.base.Optional;
import com.google.common.base.Function;

/**
 * Write-only adapter. Values the mapper turns into an absent Optional are dropped. Both directions
 * of the converter throw, so readAll is unsupported.
 */
public final class MappedPersister<I, O> extends ProxyPersister<I, O> {
    private final Function<I, Optional<O>> mapper;

    public MappedPersister(Persister<O> persister, Function<I, Optional<O>> mapper) {
        super(persister, Converters.ofFunctions(FunctionCombinators.<I, O>unsupportedFunction(), FunctionCombinators.<O, I>unsupportedFunction()));
        this.mapper = mapper;
    }

    @Override
    public final void replaceAll(Iterable<? extends I> items) {
        // Each value is mapped to an Optional and only present results are passed on. An input
        // where every mapping is absent becomes an empty write.
        getPersister().replaceAll(Optional.presentInstances(CollectionUtils.transform(items, this.mapper)));
    }

    @Override
    public final void createOrUpdate(Iterable<? extends I> values) {
        getPersister().createOrUpdate(Optional.presentInstances(CollectionUtils.transform(values, this.mapper)));
    }

    @Override
    public final void delete(Iterable<? extends I> ids) {
        getPersister().delete(Optional.presentInstances(CollectionUtils.transform(ids, this.mapper)));
    }
}
