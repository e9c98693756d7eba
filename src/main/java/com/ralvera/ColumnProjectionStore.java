/*
 * A transactional store of movie entities, with a factory for a persister that writes each movie's
 * thumbnail to a RemoteFile DAO. That converter maps a movie to its thumbnail, and its reverse
 * direction is unsupportedFunction.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;

public final class ColumnProjectionStore extends TransactionalStore<MovieEntity>{
    ColumnProjectionStore(Persister<MovieEntity> mainDelegate, Iterable<Persister<MovieEntity>> beforeHooks, Iterable<Persister<MovieEntity>> afterHooks, Supplier<? extends Dao<?, ?>> dbProvider) {
        super(mainDelegate, beforeHooks, afterHooks, dbProvider);
    }

    /**
     * The extractor picks the RemoteFile stored for each movie; there is no mapping back from a
     * file to a movie.
     */
    static Persister<MovieEntity> createProjection(final Supplier<Dao<RemoteFile, Long>> thumbDao,
                                                 final Function<? super MovieEntity, RemoteFile> thumbExtractor) {
        return ProxyPersister.create(
                CachePersister.create(thumbDao),
                Converters.ofFunctions(thumbExtractor, FunctionCombinators.<RemoteFile, MovieEntity>unsupportedFunction()));
    }

}
