package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import lombok.SneakyThrows;

/**
 * Upload source for an attachment that is already on the server: sending it copies the stored
 * attachment to the new destination instead of uploading the file again.
 */
public final class AttachmentWrapper extends AbstractAttachment2 {
    private final AttachmentFile attachment;

    public AttachmentWrapper(AttachmentFile attachment) {
        this.attachment = attachment;
    }

    @Override
    public ProgressFuture<FullAttachment> attachToChat(WiperClientApi api, AccountId id, AccountId fallback) {
        return copy(api, AttachmentCopies.CopyRequest.build(attachment.getID().get(), id, fallback));
    }

    @Override
    public ProgressFuture<FullAttachment> attachToRoom(WiperClientApi api, AccountId id, FlakeId ref) {
        return copy(api, AttachmentCopies.CopyRequest.build(attachment.getID().get(), id, ref));
    }

    private static ProgressFuture<FullAttachment> copy(WiperClientApi api, AttachmentCopies.CopyRequest request) {
        return ProgressFutures.transform(api.getWiperApiConnection().executeRequest(request),
                new Function<AttachmentCopies.CopyResult, ProgressFuture<FullAttachment>>() {
                    @Override
                    public ProgressFuture<FullAttachment> apply(AttachmentCopies.CopyResult result) {
                        return ProgressFutures.immediateValue(result.getNewAttachment());
                    }
                });
    }

    @Override
    public InputStream openStream() throws FileNotFoundException {
        return new FileInputStream(attachment.getFile());
    }

    @Override
    @SneakyThrows(FileNotFoundException.class)
    public File getFile() {
        return attachment.getFile();
    }

    @Override
    public String getPath() {
        return attachment.getPathString();
    }

    @Override
    public long getLength() {
        return attachment.getSize();
    }

    @Override
    public String getName() {
        return attachment.getPathString();
    }

    @Override
    public Optional<File> getFileOptional() {
        return attachment.getOriginalFile();
    }

    @Override
    public Optional<MetaInfo> getAdditionalMeta() {
        return attachment.getMetaInfo();
    }

    @Override
    public Optional<FlakeId> getThumbnailOptional() {
        return attachment.getID();
    }
}
