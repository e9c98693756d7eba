/*
 * Tracks the current organization's playlists and routes track additions and removals to the
 * playlist of a requested type. The constructor seeds the known set from PlaylistSet and registers
 * a sync adapter. Each sync fetches the organization's playlists, creates one default playlist per
 * PlaylistType if the server returns none, wraps the results as Playlist objects and merges them
 * into the known set. findPlaylist, addTracks and removeTracks only see playlists in that set.
 */
package com.ralvera;

import com.ralvera.core.AbstractSyncAdapter;
import com.google.common.base.Predicate;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.struct.PlaylistType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaylistController2 {
	
	private static final Logger LOG = LoggerFactory.getLogger(PlaylistController2.class);
	
	private final WiperClientApi connection;
	private final StorageCache storage;
    private final PlaylistSet playlistStorage;
    private final UserAccountHolder session;
	
	private final PlaylistRequester playlistRequester;
	/**
	 * Replaced by a new immutable set on each update rather than changed in place; it starts
	 * empty.
	 */
	private Set<Playlist> knownPlaylists = ImmutableSet.of();

    /**
     * playlistFactory wraps server data as it is, while refreshingFactory also marks the new
     * playlist loaded. Only playlists this controller creates on the server go through
     * refreshingFactory.
     */
    private final Function<Playlist2, Playlist> playlistFactory = new PlaylistsSyncAdapter();
    private final Function<Playlist2, Playlist> refreshingFactory = new RefreshingPlaylistsAdapter();
    private final AsyncFunction<List<Playlist>, Boolean> knownPlaylistsUpdater = new KnownPlaylistsUpdater();
    private final Function<PlaylistType, ListenableFuture<Playlist>> playlistTypeLoader = new PlaylistTypeLoader();
    private final AsyncFunction<Collection<Playlist2>, List<Playlist>> playlistsByIdsLoader = new PlaylistsFilter();

	public PlaylistController2(final WiperClientApi connection, 
			final StorageCache storage, final PlaylistSet playlistStorage,
			final UserAccountHolder session) {
		this.connection = connection;
		this.session = session;
		this.storage = Preconditions.checkNotNull(storage);
		this.playlistStorage = Preconditions.checkNotNull(playlistStorage);
		// Built on the low-level API connection and shared with every Playlist created here.
		this.playlistRequester = new PlaylistRequester(connection.getWiperApiConnection());
        final AccountId accountId = session.getOrganization();
        // The known set starts empty when there is no organization or none of its playlists are
        // stored. Otherwise the stored playlists are wrapped through playlistFactory.
        this.knownPlaylists = (accountId == null)
                ? ImmutableSet.<Playlist>of()
                : ImmutableSet.copyOf(CollectionUtils.transform(
                        this.playlistStorage.playlistsByAccount.containsKey(accountId)
                        ? ImmutableSet.copyOf(this.playlistStorage.playlistsByAccount.get(accountId))
                        : Collections.<Playlist2>emptySet(),
                        this.playlistFactory));

		final PlaylistSyncAdapter syncAdapter = new PlaylistSyncAdapter(connection.getCallbackExecutor());
		// Registers the adapter with the sync manager under the WiperApi resource type; its doSync
		// builds the fetch-create-merge chain.
		connection.getSyncManager().startSyncWithCallback(SyncManager.ResourceType.WiperApi, syncAdapter);
	}
	
	public final Optional<Playlist> findPlaylist(@Nonnull final PlaylistType type) {
		// Returns the first known playlist whose type equals the requested one, or absent. If
		// several share a type, the set's iteration order decides which one is returned.
		return CollectionUtils.tryFind(this.knownPlaylists, new Predicate<Playlist>() {
			@Override
			public boolean apply(@Nonnull final Playlist input) {
				return input.data.type.equals(type);
			}
		});
	}

	/**
	 * Without a known playlist of that type the call does nothing. Otherwise the add runs as a
	 * task on the playlist's handle, and a failure is only logged, never reported to the caller.
	 */
	public final void addTracks(final PlaylistType type, final Collection<MediaItem> items) {
		final Optional<Playlist> playlist = this.findPlaylist(type);
		if (playlist.isPresent()) {
			final Playlist known = playlist.get();
			final ListenableFuture<Boolean> future = known.handle.submit(new AddPlaylistItemsTask(known, items));
			Futures.logFailure(future);
		}
	}

    public final void removeTracks(final @Nonnull PlaylistType type, final @Nonnull Collection<MediaItem> items) {
		final Optional<Playlist> playlist = this.findPlaylist(type);
		if (playlist.isPresent()) {
			final Playlist known = playlist.get();
			// Same flow as addTracks, with the remove task.
			Futures.logFailure(known.handle.submit(new RemovePlaylistItemsTask(known, items)));
		}
	}

    /**
     * Final step of a sync. It merges the fetched playlists into the known set, then completes
     * with true once the containsCheck future of every fetched playlist has completed.
     */
    final class KnownPlaylistsUpdater implements AsyncFunction<List<Playlist>, Boolean> {
        private KnownPlaylistsUpdater() {
        }

        @Override
        public final ListenableFuture<Boolean> apply(@Nonnull final List<Playlist> input) {
            // A union of old and new sets, so a sync never drops a playlist that was already
            // known.
            PlaylistController2.this.knownPlaylists = ImmutableSet.copyOf(ArrayUtils.union(PlaylistController2.this.knownPlaylists,
                                                                                       ImmutableSet.copyOf(input)));
            return Futures.transform(Futures.allAsList(ImmutableList.copyOf(
                             CollectionUtils.transform(input, Playlist.containsCheck))),
                             Functions.constant(Boolean.valueOf(true)));
        }
    }

    /**
     * With no playlists on the server, it creates a default one for each PlaylistType; otherwise
     * it only wraps each fetched playlist.
     */
    final class PlaylistsFilter implements AsyncFunction<Collection<Playlist2>, List<Playlist>> {
        private PlaylistsFilter() {
        }

        @Override
        public final ListenableFuture<List<Playlist>> apply(@Nonnull final Collection<Playlist2> input) {
            return input.isEmpty()
                   ? Futures.allAsList(CollectionUtils.transform(PlaylistType.valuesList(), playlistTypeLoader))
                   : Futures.immediateFuture((List<Playlist>)ImmutableList.copyOf(CollectionUtils.transform(input, playlistFactory)));
        }
    }

    final class PlaylistSyncAdapter extends AbstractSyncAdapter {
        public PlaylistSyncAdapter(final Executor executionContext) {
            super(executionContext);
        }

        @Override
        protected final ListenableFuture<Boolean> doSync() {
            // Chain: fetch the organization's playlists, turn them into Playlist objects (creating
            // defaults when none exist), then merge them into the known set. The sync result is
            // that final Boolean.
            return Futures.transformAsync(Futures.transformAsync(PlaylistController2.this.playlistRequester.fetchPlaylists(PlaylistController2.this.session.getOrganization()),
                             playlistsByIdsLoader),
                             knownPlaylistsUpdater);
        }

        @Override
        public final String toString() {
            return "PlaylistController.PlaylistSyncAdapter";
        }
    }

    /**
     * Creates one default playlist of the given type on the server for the session's organization.
     */
    final class PlaylistTypeLoader implements Function<PlaylistType, ListenableFuture<Playlist>> {
        private PlaylistTypeLoader() {
        }

        @Override
        public final ListenableFuture<Playlist> apply(final PlaylistType input) {
            final Playlist2 remoteData = new Playlist2();
            remoteData.isDefault = true;
            remoteData.organization = session.getOrganization();
            remoteData.type = input;
            final PlaylistRequester requester = PlaylistController2.this.playlistRequester;
            // When disconnected, it returns a failed future instead of sending CreatePlaylist.
            final ListenableFuture<Playlist2> created = requester.connection.isConnected()
                    ? Futures.transform(requester.connection.executeRequest(new CreatePlaylist.Request(remoteData)),
                                        PlaylistRequester.playlistExtractor)
                    : Futures.failed();
            // Created playlists go through refreshingFactory so they start marked loaded.
            return Futures.transform(created, refreshingFactory);
        }
    }

    final class RefreshingPlaylistsAdapter extends PlaylistsSyncAdapter {
        private RefreshingPlaylistsAdapter() {
            super();
        }

        @Override
        public final Playlist createPlaylist(final Playlist2 remoteData) {
            final Playlist playlist = super.createPlaylist(remoteData);
            playlist.loaded.set(true);
            return playlist;
        }

        @Override
        public final Playlist apply(final Playlist2 input) {
            return createPlaylist(input);
        }
    }

    class PlaylistsSyncAdapter implements Function<Playlist2, Playlist> {
        private PlaylistsSyncAdapter() {
        }

        public Playlist createPlaylist(final Playlist2 remoteData) {
            // The playlist type is mapped to a StorageType by name, which selects the shared
            // PlaylistItemCache for that type.
            final StorageType type = StorageType.valueOf(remoteData.type.toString());
            final PlaylistItemCache itemStorage = storage.getStorage(type);
            return new Playlist(connection, remoteData, itemStorage, playlistStorage, playlistRequester);
        }

        @Override
        public Playlist apply(final Playlist2 input) {
            return createPlaylist(input);
        }

        @Override
        public String toString() {
            return "PlaylistsSyncAdapter";
        }
    }
}
