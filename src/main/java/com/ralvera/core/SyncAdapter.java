/*
 * A Syncable that can start a sync and report its success as a Boolean.
 */
package com.ralvera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface SyncAdapter extends Syncable {
    ListenableFuture<Boolean> sync();
}
