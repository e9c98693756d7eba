/*
 * Represents an attachment file that already exists locally, optionally paired with an original
 * file and with meta info. Its copy transform is always available through getTransform.
 * getOptionalTransform holds the same copy transform only when an original file was supplied. The
 * ID is always absent.
 */
package com.ralvera;

import org.apache.commons.io.FilenameUtils;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalAttachmentFile implements AttachmentFile {
    private static final Logger LOG = LoggerFactory.getLogger(LocalAttachmentFile.class);

    public static AttachmentFile createWithOriginal(File attachment, Optional<File> originalFile) {
        // No meta info is given, so getMetaInfo returns absent.
        return new LocalAttachmentFile(attachment, originalFile, null);
    }

    public static AttachmentFile createWithMetaInfo(File file, MetaInfo meta) {
        // No original is given, so getOptionalTransform returns absent.
        return new LocalAttachmentFile(file, Optional.<File>absent(), meta);
    }

    @Override
    public final File getFile() {
        return file;
    }

    @Override
    public final Optional<File> getOriginalFile() {
        return originalFile;
    }

    @Override
    public final long getSize() {
        // java.io.File.length returns 0 for a file that does not exist.
        return file.length();
    }

    @Override
    public final Optional<FlakeId> getID() {
        return Optional.absent();
    }

    @Override
    public final FileTransform getTransform() {
        return COPY_TRANSFORM;
    }

    @Override
    public final Optional<FileTransform> getOptionalTransform() {
        return transform;
    }

    @Override
    public final Optional<MetaInfo> getMetaInfo() {
        return metaInfo;
    }

    @Override
    public final String getPathString() {
        // Returns only the last path segment, without directories.
        return FilenameUtils.getName(file.getPath());
    }

    /**
     * Its apply reads COPY_TRANSFORM at call time, after class initialization, so declaring it
     * first is harmless.
     */
    private static final Function<File, FileTransform> TRANSFORM_FUNCTION = new TransformSupplier();
    private static final FileTransform COPY_TRANSFORM = new CopyFileTransform();

    private final File file;
    private final Optional<File> originalFile;
    private final Optional<FileTransform> transform;

    private final Optional<MetaInfo> metaInfo;

    private LocalAttachmentFile(File attachment, Optional<File> original, MetaInfo meta) {
        this.file = Preconditions.checkNotNull(attachment);
        this.originalFile = original;
        // An original file that is present becomes a present copy transform. An absent original
        // yields an absent transform.
        transform = originalFile.transform(TRANSFORM_FUNCTION);

        metaInfo = Optional.fromNullable(meta);
    }

    /**
     * Raw function that ignores its input and always returns the copy transform.
     */
    final static class TransformSupplier implements Function {
        @Override
        public final Object apply(final Object input) {
            return COPY_TRANSFORM;
        }
    }
}
