/*
 * Fallback for enqueue when any attachment file fails to resolve: logs the throwable's description
 * and returns the future Futures.immediateFailedFuture builds from that same throwable, which then
 * stands in for the upload-source list.
 */
package com.ralvera;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

public final class CacheFailureFallback implements AsyncFunction<Throwable, List<UploadSource>> {
    final AbstractChat chat;
    
    public CacheFailureFallback(AbstractChat chat) {
        this.chat = chat;
    }

    @Override
    public final ListenableFuture<List<UploadSource>> apply(Throwable t) {
        AbstractChat.LOG.error("Failed to cache attachments: {}", GeneralUtils.describeThrowable(t));
        return Futures.immediateFailedFuture(t);
    }
}
