/*
 * Media item cache that owns one TypedMediaStore per storage type, each over its own
 * MediaReferenceStore, all sharing the same reference and media DAOs. The set of types is built
 * once in the constructor from the types found in stored reference rows plus
 * StorageType.ALL_TYPES. clear also empties the favorite store.
 */
package com.ralvera;

import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.Dao;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.ralvera.client.media.MediaItem;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaStore2 extends CachePersister<MediaItem, String> {
	private static final Logger log5 = LoggerFactory.getLogger(MediaStore2.class);
	
	public final Supplier<? extends Dao<MediaStorageEntry, Long>> referenceSource;
	public Map<StorageType, TypedMediaStore> storesByType;
	
	public MediaStore2(Supplier<? extends Dao<MediaStorageEntry, Long>> referenceSupplier, Supplier<? extends Dao<MediaItem, String>> mediaSupplier) {
		super(mediaSupplier);
		referenceSource = referenceSupplier;
		ImmutableMap.Builder<StorageType, TypedMediaStore> builder = ImmutableMap.builder();
		Set<StorageType> availableTypes = loadStorageTypes(referenceSupplier);
		
		// The ImmutableSet drops types that appear both in storage and in ALL_TYPES, which the map
		// builder would otherwise reject as duplicate keys at build time.
		for (StorageType type : ImmutableSet.<StorageType>builder().addAll(availableTypes).addAll(StorageType.ALL_TYPES).build()) {
			MediaReferenceStore referenceStore = new MediaReferenceStore(type, referenceSupplier);
			builder.put(type, new TypedMediaStore(referenceStore, mediaSupplier));
		}
		
		storesByType = builder.build();
	}

	/**
	 * Reads every reference row to collect the distinct storage ids. If reading fails, the empty
	 * set leaves only ALL_TYPES, and a failure to close is only logged.
	 */
	private static Set<StorageType> loadStorageTypes(Supplier<? extends Dao<MediaStorageEntry, Long>> referenceSupplier) {
		CloseableWrappedIterable<MediaStorageEntry> all = referenceSupplier.get().getWrappedIterable();
		try {
			return ImmutableSet.copyOf(CollectionUtils.transform(all, MediaStorageEntry.getStorageID));
		} catch (Exception ignored) {
			return Collections.emptySet();
		} finally {
			try {
				all.close();
			} catch (Exception e) {
				log5.warn("failed to close wrapped iterable ", GeneralUtils.describeThrowable(e));
			}
		}
	}
	
	@Override
	public final void clear() {
		super.clear();
		TypedMediaStore favoriteStore = storesByType.get(StorageType.FAVORITE);
		favoriteStore.clear();
	}
}
