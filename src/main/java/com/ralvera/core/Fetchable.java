/*
 * Contract for sources that report whether they are initialized and that fetch newer or older
 * data.
 */
package com.ralvera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface Fetchable {

    boolean isInitialized();

    boolean canFetchNewer();
    ListenableFuture<Void> fetchNewer();

    boolean canFetchOlder();
    ListenableFuture<Void> fetchOlder();

}
