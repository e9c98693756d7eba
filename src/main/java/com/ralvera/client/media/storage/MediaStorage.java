/*
 * Holds one MediaItemsStorage for each StorageType, built once in the constructor from the shared
 * client context and kept in an immutable map. Callers get a storage either by type or through the
 * inbox, outbox and favourites shortcuts, which are plain map lookups.
 */
package com.ralvera.client.media.storage;

import com.google.common.collect.ImmutableMap;
import com.ralvera.client.WiperClientContext;

import java.util.Map;

public class MediaStorage {

    /**
     * This map is fixed after construction, so every getter returns the same instance for a given
     * type for the life of this object.
     */
    private final Map<StorageType, MediaItemsStorage> storageMap;
    public MediaStorage(WiperClientContext context) {
        this.storageMap = initStorage(context);
    }

    public MediaItemsStorage getStorage(StorageType storageType) {
        return storageMap.get(storageType);
    }

    public MediaItemsStorage getInbox() {
        return storageMap.get(StorageType.INBOX);
    }

    public MediaItemsStorage getOutbox() {
        return storageMap.get(StorageType.OUTBOX);
    }

    public MediaItemsStorage getFavourites() {
        return storageMap.get(StorageType.FAVORITE);
    }
    private static Map<StorageType, MediaItemsStorage> initStorage(WiperClientContext clientContext) {

        ImmutableMap.Builder<StorageType, MediaItemsStorage> builder = ImmutableMap.builder();

        for (StorageType type : StorageType.values()) {
            MediaItemsStorage storage = createStorage(clientContext, type);
            // As written, createStorage always returns an instance, so every enum constant becomes
            // a key. The check keeps nulls out, which ImmutableMap.Builder would reject.
            if (storage != null) {
                builder.put(type, storage);
            }
        }

        return builder.build();
    }

    private static MediaItemsStorage createStorage(WiperClientContext clientContext, StorageType type) {
        return new MediaItemsStorage(clientContext, type);
    }

}
