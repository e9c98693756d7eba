package com.ralvera;

import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Something that can be synchronized with the server on request; the future tells whether it
 * changed anything.
 */
public interface SyncStateSource {
    Function<SyncStateSource, ListenableFuture<Boolean>> syncFunction = new Function<SyncStateSource, ListenableFuture<Boolean>>() {
        @Override
        public ListenableFuture<Boolean> apply(SyncStateSource source) {
            return source.sync();
        }
    };

    ListenableFuture<Boolean> sync();
}
