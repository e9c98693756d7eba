/*
 * Second stage of loading one pending upload: once the cache load yields a FullAttachment, it sets
 * the attachment's local id from the source's thumbnail, has the chat's attachmentMover attach it
 * for that source, and completes when attaching does. The value it then yields is the cache-load
 * future it was given, not the result of attach.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.base.Functions;

import javax.annotation.Nonnull;

final class AttachmentMoveFunction implements AsyncFunction {
    final AbstractChat.AttachmentLoader loader;
    final UploadSource source;
    final ProgressFuture future;
    
    AttachmentMoveFunction(AbstractChat.AttachmentLoader loader, UploadSource source,
            ProgressFuture future) {
        
        this.loader = loader;
        this.source = source;
        this.future = future;
    }

    @Override
    public final ListenableFuture apply(@Nonnull Object o) {
        FullAttachment attachment = (FullAttachment) o;
        attachment.setLocalID(source.getThumbnailOptional());
        
        return ProgressFutures.transform(loader.chat.attachmentMover.attach(attachment, source),
                Functions.<ProgressFuture<Object>>constant((ProgressFuture<Object>) future));
    }
}
