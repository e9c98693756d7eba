/*
 * Resolves a media item asynchronously into a possibly richer item.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.media.MediaItem;

/**
 * Resolves a media item.
 */
public interface MediaItemResolver {
    ListenableFuture<? extends MediaItem> resolve(MediaItem item);
}
