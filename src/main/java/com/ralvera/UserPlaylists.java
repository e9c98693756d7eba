/*
 * Keeps an index from each account to MediaItemPager views built from the PlaylistSet, and
 * rebuilds it whenever the store notifies its observers. UserPlaylistLoader takes a fresh remote
 * playlist list and keeps only the public ones. It returns pagers for them at once, and on
 * serialExecutor it clears and drops local playlists that vanished remotely, then stores the new
 * ones. playlistsFor gives an empty set for an unknown user.
 */
package com.ralvera;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.ralvera.utils.observers.Observer;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPlaylists {
    static final Logger log = LoggerFactory.getLogger(UserPlaylists.class);
    private final SynchronizedExecutor serialExecutor = SynchronizedExecutor.create();
    private final Function<Playlist2, MediaItemPager> playlistFactory = new PlaylistFactory();
    private final Function<Set<Playlist2>, Set<MediaItemPager>> playlistSetMapper = new PlaylistSetMapper();
    private final WiperClientApi context;
    private final StorageCache storeFactory;
    final PlaylistSet store;
    public final PlaylistRequester playlistSyncer;
    /**
     * Replaced as a whole on each rebuild and never changed in place.
     */
    private Map<AccountId, Set<MediaItemPager>> playlistsByUser = ImmutableMap.of();

    public UserPlaylists(WiperClientApi context, StorageCache storeFactory, PlaylistSet store) {
        this.context = context;
        this.storeFactory = Preconditions.checkNotNull(storeFactory);
        this.store = Preconditions.checkNotNull(store);
        this.playlistSyncer = new PlaylistRequester(context.getWiperApiConnection());
        // Built before the observer is registered, so the index is filled even before the first
        // store update.
        this.playlistsByUser = buildIndex();
        this.store.addObserver(new IndexRefreshObserver());
    }

    final Set<MediaItemPager> playlistsFor(AccountId user) {
        // An account with no entry gives an empty set, never null.
        return Optional.fromNullable(playlistsByUser.get(user)).or(Collections.<MediaItemPager>emptySet());
    }

    private Map<AccountId, Set<MediaItemPager>> buildIndex() {
        // Maps.transformValues is a lazy view, so each lookup runs the mapper again and builds new
        // pager objects.
        return Maps.transformValues(store.playlistsByAccount, playlistSetMapper);
    }

    final class IndexRefreshObserver implements Observer {
        @Override
        public void handleUpdate(Object data) {
            playlistsByUser = buildIndex();
        }
    }

    final class PlaylistSetMapper implements Function<Set<Playlist2>, Set<MediaItemPager>> {
        @Override
        public Set<MediaItemPager> apply(Set<Playlist2> input) {
            // Copied into an ImmutableSet so that the returned set is fixed.
            return ImmutableSet.copyOf(CollectionUtils.transform(input, playlistFactory));
        }
    }

    final class PlaylistFactory implements Function<Playlist2, MediaItemPager> {
        @Override
        public MediaItemPager apply(Playlist2 playlist) {
            // The playlist ID is turned into a storage type name; valueOf gives an ID with no
            // matching constant a storage type of its own.
            StorageType type = StorageType.valueOf(String.valueOf(playlist.getID()));
            PlaylistItemCache cache = storeFactory.getStorage(type);
            // Builds a plain MediaItemPager, not a Playlist, so these views have no add or remove
            // batching.
            return new MediaItemPager(context, playlist, cache, playlistSyncer);
        }
    }

    @RequiredArgsConstructor
    public final class UserPlaylistLoader implements Function<Collection<Playlist2>, Set<MediaItemPager>> {
        private final AccountId user;

        @Override
        public Set<MediaItemPager> apply(Collection<Playlist2> input) {
            // Private playlists are dropped before any local change or returned result.
            final ImmutableSet<Playlist2> remotePlaylists = ImmutableSet.copyOf(CollectionUtils.filter(input, Playlist2.publicFilter));

            // The returned set is built from remotePlaylists alone and does not wait for this
            // store work.
            serialExecutor.run(new Runnable() {
                @Override
                public void run() {
                    // Clear stored items of the user's playlists that are no longer present remotely
                    final Set<MediaItemPager> current = playlistsFor(user);
                    if (!current.isEmpty()) {
                        // Playlist IDs present locally but not in the remote list.
                        final Set<Long> difference = ArrayUtils.setDifference(
                                ImmutableSet.copyOf(CollectionUtils.transform(current, MediaItemPager.idExtractor)),
                                ImmutableSet.copyOf(CollectionUtils.transform(remotePlaylists, Playlist2.idGetter)));

                        for (MediaItemPager playlistToRemove : ArrayUtils.filter(current, new MediaItemPager.PlaylistIdFilter(difference))) {
                            // Empties each removed playlist's own item storage before the playlist
                            // itself is dropped from the store.
                            playlistToRemove.storage.clear();
                        }
                        // The filter is a lazy view over store, so it is copied before replaceAll
                        // changes the store.
                        store.replaceAll(ImmutableList.copyOf(Iterables.filter(store,
                                Predicates.not(Predicates.compose(Predicates.in(difference), Playlist2.idGetter)))));
                    }

                    // Store the new remote playlists
                    store.addAll(remotePlaylists);
                }
            });

            // These pagers are new instances, separate from those the index builds.
            return ImmutableSet.copyOf(CollectionUtils.transform(remotePlaylists, playlistFactory));
        }
    }
}
