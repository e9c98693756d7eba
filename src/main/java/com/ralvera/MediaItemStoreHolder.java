/*
 * Wraps a MediaStore2 in an AsyncPersister and keeps both the store and a transform that turns one
 * of its per-type stores into an AsyncPersister on the same executor.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.j256.ormlite.dao.Dao;
import com.google.common.base.Supplier;
import com.google.common.base.Function;
import com.ralvera.client.media.MediaItem;

public final class MediaItemStoreHolder extends AsyncPersister<MediaItem> {

	public final MediaStore2 mediaItemCache;
	public final Function<TypedMediaStore, AsyncPersister<MediaItem>> mediaItemTransform;

	public MediaItemStoreHolder(
			Supplier<? extends Dao<MediaItem, String>> mediaItemDao, 
			Supplier<? extends Dao<MediaStorageEntry, Long>> mediaStorageDao, ListeningExecutorService executor) {
		
		this(new MediaStore2(mediaStorageDao, mediaItemDao), executor);
	}

	private MediaItemStoreHolder(MediaStore2 mediaItemCache, final ListeningExecutorService executor) {
		super(mediaItemCache, executor);
		this.mediaItemCache = mediaItemCache;
		// Each apply builds a new AsyncPersister, so every lookup gets a fresh wrapper over the
		// same TypedMediaStore and this holder's executor.
		this.mediaItemTransform = new Function<TypedMediaStore, AsyncPersister<MediaItem>>() {
			@Override
			public AsyncPersister<MediaItem> apply(TypedMediaStore store) {
				return AsyncPersister.of(store, executor);
			}
		};
	}
}
