package com.ralvera;

import com.google.common.base.Optional;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * An attachment file that stands for an attachment already on the server (a forward): it has the
 * attachment's id, and its file is the local copy when one is cached.
 */
public final class AttachmentLink implements AttachmentFile {
    private final Attachment attachment;
    private final FlakeId id;

    private AttachmentLink(Attachment attachment, FlakeId id) {
        this.attachment = attachment;
        this.id = id;
    }

    public static AttachmentLink of(Attachment attachment, FlakeId id) {
        return new AttachmentLink(attachment, id);
    }

    @Override
    public File getFile() throws FileNotFoundException {
        final File file = new File(attachment.getPath());
        if (!file.exists()) {
            throw new FileNotFoundException(attachment.getPath());
        }
        return file;
    }

    @Override
    public Optional<File> getOriginalFile() {
        return Optional.absent();
    }

    @Override
    public long getSize() {
        return attachment.getSize();
    }

    @Override
    public Optional<FlakeId> getID() {
        return Optional.of(id);
    }

    @Override
    public FileTransform getTransform() {
        return null;
    }

    @Override
    public Optional<FileTransform> getOptionalTransform() {
        return Optional.absent();
    }

    @Override
    public Optional<MetaInfo> getMetaInfo() {
        return Optional.absent();
    }

    @Override
    public String getPathString() {
        return attachment.getName();
    }
}
