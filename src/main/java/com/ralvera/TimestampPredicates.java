package com.ralvera;

import javax.annotation.Nonnull;
import com.google.common.base.Predicate;

/**
 * Factory methods for attachment filters.
 */
public final class TimestampPredicates {

    public static Predicate<AttachmentFile> notLargerThan(final long endTime) {
        return new Predicate() {
            @Override
            public boolean apply(@Nonnull Object attachment) {
                // Compares the attachment size, not a timestamp, with the bound; an equal value
                // passes.
                return ((AttachmentFile) attachment).getSize() <= endTime;
            }
        };
    }
}
