package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * A store whose content is written to and read back from persistent storage.
 */
public interface Restorable {
    ListenableFuture<Void> restore();

    ListenableFuture<Void> persist();
}
