package com.ralvera;

import java.util.List;

public final class CacheFailureFallback implements FutureFallback<List<UploadSource>> {
    final AbstractChat chat;
    
    public CacheFailureFallback(AbstractChat chat) {
        this.chat = chat;
    }

    @Override
    public final ListenableFuture<List<UploadSource>> create(Throwable t) {
        AbstractChat.LOG.error("Failed to cache attachments: {}", GeneralUtils.describeThrowable(t));
        return Futures.immediateFailedFuture(t);
    }
}
