/*
 * Guava predicate that matches an attachment that is null or whose isValid returns false.
 */
package com.ralvera.client.attachment;

import com.google.common.base.Predicate;
import com.ralvera.core.struct.TFullAttachment;

public class AttachmentInvalidPredicate implements Predicate<TFullAttachment> {
    @Override
    public boolean apply(TFullAttachment attachment) {
        return (attachment == null) || (! attachment.isValid());
    }
}
