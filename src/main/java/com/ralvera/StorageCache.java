/*
 * Holds one PlaylistItemCache per StorageType in an observable immutable map. The map is filled at
 * construction for every key the client store reports. getStorage creates a missing entry on first
 * request. Each cache uses the store's persisted media-item stream when there is one, and
 * otherwise a fresh cache from the client store. restore and persist run over all caches currently
 * in the snapshot.
 */
package com.ralvera;

import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.ralvera.client.media.MediaItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.base.Preconditions;

public class StorageCache implements Syncable {

	private static final Logger LOG = LoggerFactory.getLogger(StorageCache.class);

	public final ObservableCollections.ObservableImmutableMap<StorageType, PlaylistItemCache> cache = ObservableCollections.observableImmutableMap(new HashMap<StorageType, PlaylistItemCache>());
	final ClientStore clientStore;

	public StorageCache(final ClientStore clientStore) {
		this.clientStore = Preconditions.checkNotNull(clientStore);

		final Set<StorageType> mediaItemKeys = clientStore.getMediaItemKeys();
		// read hands the function the map, and the entries added here are the starting set of
		// caches.
		cache.read(new Function<Map<StorageType, PlaylistItemCache>, Void> () {

			@Override
			public Void apply(final Map<StorageType, PlaylistItemCache> input) {
				input.putAll(Maps.toMap(mediaItemKeys, new MediaItemLoader(clientStore)));
				return GeneralUtils.nullVoid;
			}
		});

		clientStore.registerListener(this);
	}

	@Override
	public ListenableFuture<Void> restore() {
		Collection<PlaylistItemCache> itemCaches = cache.snapshot.values();
		// Restores every cache in the snapshot. Guava's allAsList fails as soon as any one restore
		// fails; otherwise the result completes with null.
		return Futures.transform(Futures.allAsList(CollectionUtils.transform(itemCaches, PlaylistItemCache.restoreFromStorage)), Functions.constant(GeneralUtils.nullVoid));
	}

	public PlaylistItemCache getStorage(final StorageType storageType) {
		// snapshot is checked first, and a hit returns the cached entry without calling read.
		return cache.snapshot.containsKey(storageType) ?
				cache.snapshot.get(storageType) :
				cache.read(new Function<Map<StorageType, PlaylistItemCache>, PlaylistItemCache>() {

					@Override
					public PlaylistItemCache apply(Map<StorageType, PlaylistItemCache> input) {
						// The key is checked again inside read because it may have been added
						// after the snapshot was checked, and the existing cache must be kept.
						if(!input.containsKey(storageType)) {
							Optional<AsyncPersister<MediaItem>> persistentStorage = clientStore.getMediaItemStream(storageType);
							PlaylistItemCache cache = persistentStorage.isPresent() ?
									new PlaylistItemCache(persistentStorage.get()) :
									new PlaylistItemCache(clientStore.createMediaItemCache(storageType));
							input.put(storageType, cache);
						}
						return input.get(storageType);
					}
				});
	}

	@Override
	public ListenableFuture<Void> persist() {
		Collection<PlaylistItemCache> values = cache.snapshot.values();
		// Persisting here runs persistToStorage on every cache in the snapshot and completes with null
		// once all of them are done.
		return Futures.transform(Futures.allAsList(CollectionUtils.transform(values, PlaylistItemCache.persistToStorage)), Functions.constant(GeneralUtils.nullVoid));
	}

	/**
	 * Contains the same choice between a persisted stream and a new cache that getStorage makes
	 * inline, so caches built at start-up and on demand are set up alike.
	 */
	static final class MediaItemLoader implements Function<StorageType, PlaylistItemCache> {
		private final ClientStore clientStore;

		public MediaItemLoader(final ClientStore clientStore) {
			this.clientStore = clientStore;
		}

		@Override
		public PlaylistItemCache apply(final StorageType input) {
			Optional<AsyncPersister<MediaItem>> persistentStorage = clientStore.getMediaItemStream(input);
			return persistentStorage.isPresent() ?
					new PlaylistItemCache(persistentStorage.get()) :
					new PlaylistItemCache(clientStore.createMediaItemCache(input));
		}
	}
}
