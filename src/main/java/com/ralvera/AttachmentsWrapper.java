/*
 * Adapts stored attachment data into the Attachment and AttachmentPreview interfaces, and routes
 * every file call to one AttachmentFileLoader. AttachmentWrapper wraps a FullAttachment and turns
 * its preview records into AttachmentDataWrapper instances through the shared PreviewFactory. Both
 * inner wrappers answer hasFile from the loader's cache, getFile by starting a load, and paths
 * through the loader's resolver.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.ralvera.Attachment.AttachmentPreview;

import java.io.File;
import java.util.Collections;
import java.util.List;

public final class AttachmentsWrapper {
    public AttachmentsWrapper(final AttachmentFileLoader files) {
        this.files = Preconditions.checkNotNull(files);
    }

    final AttachmentFileLoader files;
    /**
     * One factory instance is shared by every AttachmentWrapper created from this object.
     */
    final PreviewFactory factory = new PreviewFactory();

    /** Factory function */
    final class PreviewFactory implements Function<Attachment2, AttachmentPreview> {
        @Override
        public final AttachmentPreview apply(final Attachment2 attachment) {
            return new AttachmentDataWrapper(attachment);
        }
    }

    /**
     * Inner class, so files and factory come from the enclosing AttachmentsWrapper.
     */
    final class AttachmentWrapper implements Attachment {
        private final FullAttachment data;
        private final List<AttachmentPreview> previews;

        public AttachmentWrapper(final FullAttachment data) {
            this.data = Preconditions.checkNotNull(data);

            final List<Attachment2> dataPreviews = data.getPreviews();
            // Lists.transform gives a lazy view, so each get calls the factory and builds a new
            // preview wrapper. A null or empty preview list becomes an empty list.
            this.previews = dataPreviews != null && ! dataPreviews.isEmpty() ?
                    Lists.transform(dataPreviews, AttachmentsWrapper.this.factory) :
                    Collections.<AttachmentPreview>emptyList();
        }

        @Override
        public final boolean hasFile() {
            // True only when the loader's registry already holds this data. A file on disk that
            // has not passed through the loader is not reported.
            return files.isCached(data);
        }

        @Override
        public final ProgressFuture<File> getFile() {
            return files.loadFile(data);
        }

        @Override
        public final FlakeId getID() {
            return data.getID();
        }

        @Override
        public final String getName() {
            return StringUtils2.defaultString(data.getOriginalName());
        }

        @Override
        public final String getContentType() {
            return data.getContentType();
        }

        @Override
        public final boolean isVoiceNote() {
            return data.isVoiceNote();
        }

        @Override
        public final boolean isValid() {
            return data.isValid();
        }

        @Override
        public final long getSize() {
            // Reads duration from the meta info. That meta info must be non-null, or this call
            // throws.
            return data.getMetaInfo().duration;
        }

        @Override
        public final String getPath() {
            // The path is resolved again on each call, whether or not the file exists.
            return files.getFilePath(data).getAbsolutePath();
        }

        @Override
        public final boolean fileExists() {
            return new File(getPath()).exists();
        }

        @Override
        public final boolean isUploading() {
            // Wrapped attachments never report an upload.
            return false;
        }

        @Override
        public final ProgressFuture<Attachment> getUploadProgress() {
            // Callers receive null here, not a future, so they must check before use.
            return null;
        }

        @Override
        public final List<AttachmentPreview> getPreviews() {
            return previews;
        }

        @Override
        public final Optional<FlakeId> getLocalID() {
            return this.data.getLocalID();
        }

        @Override
        public final String toString() {
            return "AttachmentsWrapper.AttachmentImpl(data=" + this.data + ", previews=" + this.previews + ")";
        }

    }

    /**
     * A preview backed by a single Attachment2 record. Width and height come from that record's
     * meta info.
     */
    final class AttachmentDataWrapper implements AttachmentPreview {

        @Override
        public final boolean hasFile() {
            return files.isCached(attachment);
        }

        @Override
        public final ProgressFuture<File> getFile() {
            return files.loadFile(attachment);
        }

        @Override
        public final FlakeId getID() {
            return attachment.getID();
        }

        @Override
        public final boolean fileExists() {
            // Checks the same resolved path that loadFile would write to.
            return (new File(files.getFilePath(attachment).getAbsolutePath())).exists();
        }
        
        @Override
        public final int getWidth() {
            return attachment.getMetaInfo().width;
        }
        
        @Override
        public final int getHeight() {
            return attachment.getMetaInfo().height;
        }

        private final Attachment2 attachment;

        public AttachmentDataWrapper(final Attachment2 attachment) {
            this.attachment = attachment;
        }
    }
}
