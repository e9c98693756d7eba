package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * A paged resource: whether more remains to load, whether the first page is in, and loading the next one.
 */
public interface SyncStatus {
    boolean isDirty();

    boolean isReady();

    ListenableFuture<Void> flush();
}
