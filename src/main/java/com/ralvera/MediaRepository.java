/*
 * Wires the storage of a Movie: the movie row goes to the given persister, its owner to the user
 * accounts table, and its four videos to a nested store for video entities. That nested store
 * saves each MovieEntity and, as projections, its cover, HLS playlist and preview into the remote
 * files table, all three sharing one remote files DAO supplier. The outer store reaches the nested
 * one through mapped persisters, one per Movie getter, so a single ColumnProjectionStore instance
 * serves video, clip, trailer and preview alike. Neither level uses collection storages.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.j256.ormlite.dao.Dao;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;

@SuppressWarnings({"unchecked"})
public final class MediaRepository extends TransactionalStore<Movie> {

    private MediaRepository(Persister<Movie> mediaStorage, Iterable<Persister<Movie>> recordStorages,
                            Iterable<Persister<Movie>> collectionStorages, Supplier<? extends Dao<?, ?>> daoSupplier) {
        super(mediaStorage, recordStorages, collectionStorages, daoSupplier);
    }

    // Holds only a static helper that pairs a persister with a getter by building a
    // MappedPersister around them.
    private static final class LazyPropertyWrapper<T> {
        public static Persister wrap(Persister proxy, Function getter) {
            return new MappedPersister(proxy, getter);
        }
    }

    // Cover, HLS playlist and preview of each MovieEntity are projected into the remote files table.
    // Videos go through videoFiles. The owner is stored through a proxy whose converter only maps
    // outward.
    public static MediaRepository create(Persister<Movie> mediaStorage,
                                         Supplier<Dao<UserAccount, AccountId>> usersSupplier,
                                         Supplier<Dao<RemoteFile, Long>> remoteFilesSupplier,
                                         Supplier<Dao<MovieEntity, Long>> fullVideoSupplier) {
        new LazyPropertyWrapper<>();
        new LazyPropertyWrapper<>();
        CachePersister<MovieEntity, Long> videoStorage = CachePersister.create(fullVideoSupplier);

        Persister<MovieEntity> coverStorage = ColumnProjectionStore.<MovieEntity, RemoteFile>createProjection(remoteFilesSupplier,
                Video.getCover);
        Persister<MovieEntity> hlsStorage = ColumnProjectionStore.<MovieEntity, RemoteFile>createProjection(remoteFilesSupplier,
                MovieEntity.getHLSplaylist);
        Persister<MovieEntity> previewStorage = ColumnProjectionStore.<MovieEntity, RemoteFile>createProjection(remoteFilesSupplier,
                MovieEntity.getPreview);
        ColumnProjectionStore videoFiles = new ColumnProjectionStore(
                videoStorage,
                ImmutableSet.of(coverStorage, hlsStorage, previewStorage),
                Collections.<Persister<MovieEntity>>emptyList(),
                remoteFilesSupplier
        );

        // Users are cached by their AccountId keys; the proxy around this cache hands the store
        // the owner read from each Movie.
        CachePersister<UserAccount, AccountId> usersStorage = CachePersister.create(usersSupplier);
        Persister<Movie> proxiedUserStorage = ProxyPersister.create(
                usersStorage,
                Converters.<Movie, UserAccount>ofFunctions(Movie.getOwner, FunctionCombinators.unsupportedFunction())
        );

        ImmutableSet<Persister<Movie>> projectedStorages = ImmutableSet.of(
                proxiedUserStorage,
                LazyPropertyWrapper.<Movie, MovieEntity>wrap(videoFiles, Movie.getVideo),
                LazyPropertyWrapper.<Movie, MovieEntity>wrap(videoFiles, Movie.getClip),
                LazyPropertyWrapper.<Movie, MovieEntity>wrap(videoFiles, Movie.getTrailer),
                LazyPropertyWrapper.<Movie, MovieEntity>wrap(videoFiles, Movie.getPreview)
        );

        return new MediaRepository(mediaStorage, projectedStorages, Collections.<Persister<Movie>>emptyList(), fullVideoSupplier);
    }
}
