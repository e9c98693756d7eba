package com.ralvera.core.storage;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Storage that the cache restores from and flushes to its persister.
 */
public interface PersistentStorage {
    ListenableFuture<Void> restore();

    ListenableFuture<Void> flush();
}
