/*
 * Produces an AttachmentFile for an attachment. When the attachment's file exists and can be read,
 * it returns a local file paired with an optional original taken from the previews. Otherwise it
 * returns a placeholder. The placeholder carries only the mail ID and the attachment name, reports
 * size 0, and refuses file and transform access.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.ralvera.Attachment.AttachmentPreview;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaceholderAttachmentFile implements AttachmentFile {
    private static final Logger LOG = LoggerFactory.getLogger(PlaceholderAttachmentFile.class);

    public static AttachmentFile create(Attachment attachment, FlakeId mailID) {
        // A missing local file goes straight to the placeholder, without touching the previews or
        // loading anything.
        if (attachment.fileExists()) {
            try {
                // GET_FILE yields absent for previews without a cached file and blocks on the
                // others. Non-null results are kept, and the first result, flattened, becomes the
                // original file.
                Optional<File> mainFile = OptionalUtils.flatten(CollectionUtils2.firstOrAbsent(
                        CollectionUtils.filter(CollectionUtils.transform(attachment.getPreviews(), AttachmentPreview.GET_FILE), Predicates.notNull()))
                );
                // get blocks until the attachment's file future completes. Any failure on this
                // path, including from the previews, falls back to a placeholder.
                return LocalAttachmentFile.createWithOriginal(attachment.getFile().get(), mainFile);
            } catch (Exception e) {
                LOG.error("Failed to get attachment file, {}", GeneralUtils.describeThrowable(e));
                return new PlaceholderAttachmentFile(mailID, attachment.getName());
            }
        } else {
            return new PlaceholderAttachmentFile(mailID, attachment.getName());
        }
    }

    @Override
    public final File getFile() {
        // Callers must use getID or getPathString on a placeholder, because the file is
        // unavailable.
        throw Exceptions.unsupported("Operation is not supported");
    }

    @Override
    public final Optional<File> getOriginalFile() {
        return Optional.absent();
    }

    @Override
    public final long getSize() {
        return 0;
    }

    @Override
    public final Optional<FlakeId> getID() {
        return this.localID;
    }

    @Override
    public final FileTransform getTransform() {
        throw Exceptions.unsupported("Transformation is not supported");
    }

    @Override
    public final Optional<FileTransform> getOptionalTransform() {
        return Optional.absent();
    }

    @Override
    public final Optional<MetaInfo> getMetaInfo() {
        return Optional.absent();
    }

    @Override
    public final String getPathString() {
        return this.name;
    }

    private PlaceholderAttachmentFile(FlakeId localID, String name) {
        // A null mail ID becomes an absent ID, not an error.
        this.localID = Optional.fromNullable(localID);
        this.name = name;
    }

    private final Optional<FlakeId> localID;
    private final String name;
}
