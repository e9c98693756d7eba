/*
 * Persists MediaItem rows for one storage type, linked to a MediaStorageEntryStore that records
 * which items hold an entry of that type. Inserts write the items first and then one entry per
 * item. Removals drop this type's entries first and then delete only the items reported as having
 * no entry left. The filter limits the subset to items whose ids appear among the entries the
 * entry store restores.
 */
package com.ralvera.client.cache.store;

import com.google.common.base.Supplier;
import com.google.common.collect.Iterables;
import com.ralvera.client.media.MediaItem;
import com.ralvera.client.media.storage.StorageType;
import com.ralvera.client.media.storage.backend.MediaStorageEntry;
import com.ralvera.core.storage.persister.ORMLiteSubsetPersister;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.lang3.Validate;

public class MediaItemStore extends ORMLiteSubsetPersister<MediaItem, String>{
	
	public MediaItemStore(MediaStorageEntryStore mediaStorageEntryStore,
                          Supplier<? extends Dao<MediaItem, String>> daoSupplier) {
		super(daoSupplier);
		
		this.mediaStorageEntryStore = Validate.notNull(mediaStorageEntryStore);
	}

	@SneakyThrows
	@Override public void remove(Iterable<? extends MediaItem> data) {
		StorageType type = mediaStorageEntryStore.getStorageType();
		Iterable<MediaStorageEntry> mediaStorageEntries =
                Iterables.transform(data,
			                        MediaStorageEntry.create(type));
	
		// Entries go first so that items whose only entry was this one no longer count as having
		// one when they are checked below.
		mediaStorageEntryStore.remove(mediaStorageEntries);
		removeItemsWithoutStorageEntry(data);
	}

    /**
     * Items are written first and then one entry of this store's type per item, so the items
     * become visible to setupFilter once their entries exist.
     */
    @Override protected void insertInABatch(final Dao<MediaItem, String> dao, final Iterable<? extends MediaItem> data,
				                            final boolean toUpdate) {
		super.insertInABatch(dao, data, toUpdate);
		
		StorageType type = mediaStorageEntryStore.getStorageType();
		Iterable<MediaStorageEntry> mediaStorageEntries =
                Iterables.transform(data,
                                    MediaStorageEntry.create(type) );
		
		mediaStorageEntryStore.putUpdate(mediaStorageEntries);
    }

	@Override protected <Filter extends Where<A, B>, A, B> Where<A, B> setupFilter(Filter where) throws SQLException {
        // The entry store is restored on every filter setup, so each query reflects its current
        // entries, each reduced to its media item id.
        Iterable<MediaStorageEntry> storeEntries = mediaStorageEntryStore.restore();
        Iterable<String> itemIDs = Iterables.transform(storeEntries,
                                                       MediaStorageEntry.getMediaItemID);
		return where.in("id", itemIDs);
	}

	/**
	 * Removes {@link MediaItem}'s from this store, if they have no
	 * active storage entry in {@link MediaStorageEntryStore} store.
	 * @param data items to remove
	 * @throws SQLException in case of problem with data storage
	 */
	private <T extends MediaItem> void removeItemsWithoutStorageEntry(Iterable<T> data) throws SQLException {
		// hasStorageEntry splits data by whether each item still has an entry; only the false
		// group is used.
		Map<Boolean, List<T>> groupedByHasStorageEntry = mediaStorageEntryStore.hasStorageEntry(data);
		
		/* super.remove() here because we may delete items only without storage entry. */
		List<T> storageEntryLess = groupedByHasStorageEntry.get(false);
		super.remove(storageEntryLess);
	}
	
	/**
	 * Also supplies the storage type used for every entry this store creates or removes.
	 */
	private final MediaStorageEntryStore mediaStorageEntryStore;
}
