/*
 * Passes a full attachment only when it is non-null and reports itself valid.
 */
package com.ralvera;

import com.google.common.base.Predicate;
import javax.annotation.Nullable;

public final class ValidAttachmentPredicate implements Predicate<FullAttachment> {
    @Override
    public final boolean apply(@Nullable final FullAttachment attachment) {
        return attachment != null && attachment.isValid();
    }
}
