/*
 * Persists MediaItem rows keyed by a string ID. The constructor also builds one MediaItemStore for
 * each StorageType value, each wrapping a MediaStorageEntryStore for that type. All of them share
 * the same two DAO suppliers. getItemsStore then returns the prebuilt store for a type.
 */
package com.ralvera.client.cache.store;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.ralvera.client.media.MediaItem;
import com.ralvera.client.media.storage.StorageType;
import com.ralvera.client.media.storage.backend.MediaStorageEntry;
import com.ralvera.core.storage.persister.ORMLitePersister;
import com.j256.ormlite.dao.Dao;

import java.util.Map;

public class MediaStore extends ORMLitePersister<MediaItem, String> {

    private final Map<StorageType, MediaItemStore> itemStores;

    public MediaStore( Supplier<? extends Dao<MediaStorageEntry, Long>> storageEntryDaoSupplier
                     , Supplier<? extends Dao<MediaItem, String>> daoSupplier ) {
        super(daoSupplier);
        itemStores = createItemStores(storageEntryDaoSupplier, daoSupplier);
    }

    public MediaItemStore getItemsStore( StorageType type ) {
        // Every StorageType value is put into the map, so only a null type finds no store and
        // returns null.
        return itemStores.get(type);
    }

    private static Map<StorageType, MediaItemStore> createItemStores( Supplier<? extends Dao<MediaStorageEntry, Long>> storageEntryDaoSupplier
                                                                    , Supplier<? extends Dao<MediaItem, String>> daoSupplier ) {
        ImmutableMap.Builder<StorageType, MediaItemStore> builder = ImmutableMap.builder();

        // One entry store and one item store per enum value; adding a StorageType value adds a
        // store here automatically.
        for( StorageType storageType : StorageType.values() ) {
            MediaStorageEntryStore mediaStorageEntryStore = new MediaStorageEntryStore(storageType, storageEntryDaoSupplier);
            builder.put(storageType, new MediaItemStore(mediaStorageEntryStore, daoSupplier));
        }

        return builder.build();
    }
}
