package com.ralvera;

import javax.annotation.Nonnull;

/**
 * Factory methods for attachment filters.
 */
public final class TimestampPredicates {

    public static Filter<AttachmentFile> notNewerThan(final long endTime) {
        return new Filter() {
            @Override
            public boolean apply(@Nonnull Object attachment) {
                // Compares the attachment size, not a timestamp, with the bound; an equal value
                // passes.
                return ((AttachmentFile) attachment).getSize() <= endTime;
            }
        };
    }
}
