package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;

public final class ColumnProjectionStore extends TransactionalStore<FullVideo>{
    ColumnProjectionStore(Persister<FullVideo> mainDelegate, Iterable<Persister<FullVideo>> beforeHooks, Iterable<Persister<FullVideo>> afterHooks, Supplier<? extends Dao<?, ?>> dbProvider) {
        super(mainDelegate, beforeHooks, afterHooks, dbProvider);
    }

    /**
     * Builds a write-only projection that stores the thumbnail extracted from each video through a
     * cached DAO. The reverse conversion is unsupported.
     */
    static Persister<FullVideo> createProjection(final Supplier<Dao<RemoteFile, Long>> thumbDao,
                                                 final Function<? super FullVideo, RemoteFile> thumbExtractor) {
        return ProxyPersister.create(
                CachePersister.create(thumbDao),
                Converters.ofFunctions(thumbExtractor, FunctionCombinators.<RemoteFile>unsupportedFunction()));
    }

}
