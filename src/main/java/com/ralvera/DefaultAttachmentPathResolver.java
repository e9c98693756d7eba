/*
 * Builds the local path of an attachment as its ID followed by a sanitized file name. A
 * FullAttachment goes under the attachments directory and any other Attachment2 under the
 * attachments root.
 */
package com.ralvera;

import com.google.common.base.Supplier;
import com.google.common.base.Function;
import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultAttachmentPathResolver implements AttachmentPathResolver {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultAttachmentPathResolver.class);

    @Override
    public File resolvePath(final CacheDirectories storageDirs, final Attachment2 attachment) {
        // When emptyToAbsent gives no original name, the name becomes "attachment" plus the type's
        // extension joined after a dot. For example, image/jpeg maps to jpg in the MIME table. A
        // content type missing from the table adds no extension.
        final String relativePath = String.valueOf(attachment.getID()) + File.separator + fileNameSanitizer.apply(
                OptionalUtils.emptyToAbsent(attachment.getOriginalName()).or(new Supplier<String>() {
                    @Override
                    public String get() {
                        return "attachment" + MimeTypes.getExtensionForMime(attachment.getContentType()).transform(
                                FunctionCombinators.bindFirst(FunctionCombinators.STRING_CONCAT, ".")
                        ).or("");
                    }
                })
        );

        // The ID directory keeps same-named files of different attachments apart.
        return attachment instanceof FullAttachment ?
                new File(storageDirs.getAttachmentsDir(), relativePath) :
                new File(storageDirs.getAttachmentsRoot(), relativePath);
    }

    private static final Function<String, String> fileNameSanitizer = new FileNameSanitizer();

    static final class FileNameSanitizer implements Function<String, String> {
        @Override
        public final String apply(final String fileName) {
            // The list includes "/" and a backslash, so the sanitized name stays a single path
            // segment below the ID directory.
            return StringUtils2.replaceChars(fileName, "|\\?*<\":>+[]/\'", REPLACEMENT);
        }

        private FileNameSanitizer() {
        }
    }

    /**
     * REPLACEMENT holds 0xD underscores, which is 13. That matches the count of characters in the
     * sanitizer's search list.
     */
    private static final String REPLACEMENT = StringUtils2.repeat('_', 0xD);
}
