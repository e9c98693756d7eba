/*
 * Wraps a MediaStore in AsyncPersister so media item persistence runs on the given executor, and
 * hands out per-storage-type item stores that run on the same executor.
 */
package com.ralvera.client.cache.store;

import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.ralvera.client.media.MediaItem;
import com.ralvera.client.media.storage.StorageType;
import com.ralvera.client.media.storage.backend.MediaStorageEntry;
import com.ralvera.core.storage.persister.AsyncPersister;
import com.j256.ormlite.dao.Dao;

public class AsyncMediaStore extends AsyncPersister<MediaItem> {
	public AsyncMediaStore(Supplier<? extends Dao<MediaItem, String>>             itemDaoSupplier,
                           Supplier<? extends Dao<MediaStorageEntry, Long>>       storageEntryDaoSupplier,
                           ListeningExecutorService                               executor) {
		// MediaStore takes the storage-entry supplier first and the item supplier second, the
		// reverse of this constructor's parameter order.
		this(new MediaStore(storageEntryDaoSupplier, itemDaoSupplier), executor);
	}
	
	protected AsyncMediaStore(MediaStore delegate, ListeningExecutorService executor) {
		super(delegate, executor);
		this.delegate = delegate;
	}
	
	public AsyncPersister<MediaItem> getItemsStore(StorageType type) {
		// Each call creates a new AsyncPersister around the delegate's store for that type.
		return new AsyncPersister<>(delegate.getItemsStore(type), executor);
	}

	private final MediaStore delegate;
}
