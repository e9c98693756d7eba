/*
 * Adapts an UploadSource into an attachment that also acts as its own preview. Name, path,
 * voice-note flag and thumbnail ID are read from the source. Content type is looked up in
 * MimeTypes by the name's extension. The size is taken from the source's additional meta. hasFile
 * reports false even though getFile returns a future that already holds the source's file.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.ralvera.Attachment.AttachmentPreview;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.NonNull;

public abstract class AbstractAttachment implements Attachment, AttachmentPreview {

    @Override
    public final boolean hasFile() {
        return false;
    }

    @Override
    public final ProgressFuture<File> getFile() {
        return ProgressFutures.immediateValue(attachedData.getFile());
    }

    @Override
    public final FlakeId getID() {
        return null;
    }

    @Override
    public final String getName() {
        return (attachedData.getName());
    }

    @Override
    public final String getContentType() {
        return (MimeTypes.getMimeType(MimeTypes.getExtension(getName())));
    }

    @Override
    public final boolean isVoiceNote() {
        // Additional meta is optional, so an absent meta counts as not a voice note.
        return (attachedData.getAdditionalMeta().isPresent() && attachedData.getAdditionalMeta().get().isVoiceNote());
    }

    @Override
    public final boolean isValid() {
        return (true);
    }

    @Override
    public final long getSize() {
        // Returns the meta's duration field, or 0 when there is no additional meta.
        return attachedData.getAdditionalMeta().isPresent() ? attachedData.getAdditionalMeta().get().duration : 0;
    }

    @Override
    public String getPath() {
        return attachedData.getPath();
    }

    @Override
    public boolean fileExists() {
        return (new File(getPath())).exists();
    }

    @Override
    public final List<AttachmentPreview> getPreviews() {
        // Only a name with a known extension exposes this object as its single preview. Any other
        // name yields an empty list, so HAS_PREVIEWS is false for it.
        return MimeTypes.isKnownFileName(getName()) ?
                     Arrays.asList((AttachmentPreview)this) :
                     Collections.<AttachmentPreview>emptyList();
    }

    @Override
    public final Optional<FlakeId> getLocalID() {
        return this.attachedData.getThumbnailOptional();
    }

    @Override
    public final int getWidth() {
        return 0;
    }

    @Override
    public final int getHeight() {
        return 0;
    }

    public AbstractAttachment(@NonNull UploadSource attachedData) {
        // The explicit check means a null source fails here, not on a later getter.
        if (attachedData == null) throw new NullPointerException("attachedData");
        this.attachedData = attachedData;
    }

    @NonNull
    public final UploadSource attachedData;
}
