/*
 * Builds predicates that filter attachment files by size.
 */
package com.ralvera;

import javax.annotation.Nonnull;
import com.google.common.base.Predicate;

public final class TimestampPredicates {

    /**
     * Raw Predicate: apply casts its argument to AttachmentFile, so any other object throws
     * ClassCastException; the bound uses whatever unit getSize returns.
     */
    public static Predicate<AttachmentFile> notLargerThan(final long maxSize) {
        return new Predicate() {
            @Override
            public boolean apply(@Nonnull Object attachment) {
                // An attachment whose size equals the bound passes.
                return ((AttachmentFile) attachment).getSize() <= maxSize;
            }
        };
    }
}
