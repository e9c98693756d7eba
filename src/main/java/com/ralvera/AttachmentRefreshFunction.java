/*
 * Refreshes a full attachment by fetching the latest copy with the same ID from the manager's
 * repository.
 */
package com.ralvera;

import com.google.common.base.Function;
import java.beans.ConstructorProperties;

/**
 * Full attachment refresh function
 */
public final class AttachmentRefreshFunction implements Function<FullAttachment, FullAttachment> {
    @Override
    public final FullAttachment apply(final FullAttachment attachment) {
        final FullAttachment updatedAttachment = attachments.getRepository().get(attachment.getID());
        // When the repository no longer holds the ID, the stale input is returned rather than
        // null.
        return updatedAttachment != null ? updatedAttachment : attachment;
    }

    private final AttachmentsManager attachments;

    @ConstructorProperties({"attachments"})
    public AttachmentRefreshFunction(final AttachmentsManager attachments) {
        this.attachments = attachments;
    }
}
