/*
 * Defines the attachment contract and its nested preview type. It also provides Guava predicates
 * and functions for filtering and mapping collections of attachments. Each anonymous helper is
 * declared raw, takes Object, and casts to the attachment type. Passing any other type therefore
 * fails with ClassCastException when the helper is applied. HAS_PREVIEWS and HAS_KNOWN_TYPE are
 * built by composing GET_PREVIEWS and GET_NAME with other predicates.
 */
package com.ralvera;

import com.google.common.base.Predicate;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;

import java.io.File;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.SneakyThrows;

public interface Attachment extends FileSource {
    /**
     * A null argument throws NullPointerException, because the cast value is dereferenced without
     * a check.
     */
    public static final Predicate<Attachment> IS_VOICE_NOTE = new Predicate() {
        @Override
        public boolean apply(@Nonnull Object attachment) {
            return ((Attachment) attachment).isVoiceNote();
        }
    };

    public static final Predicate<Attachment> IS_VALID = new Predicate() {
        @Override
        public boolean apply(@Nullable Object attachment) {
            // Null inputs count as invalid and do not throw, which suits filtering lists that may
            // hold nulls.
            return attachment != null && ((Attachment)attachment).isValid();
        }
    };

    /**
     * Wraps the ID in Optional because getID may return null.
     */
    public static final Function<Attachment, Optional<FlakeId>> GET_ID = new Function() {
        @Override
        public Optional<FlakeId> apply(@Nonnull Object attachment) {
            return Optional.fromNullable(((Attachment) attachment).getID());
        }
    };

    public static final Function<Attachment, List<AttachmentPreview>> GET_PREVIEWS = new Function() {
        @Override
        public List<AttachmentPreview> apply(@Nonnull Object attachment) {
            return ((Attachment)attachment).getPreviews();
        }
    };

    public static final Function<Attachment, String> GET_NAME = new Function() {
        @Override
        public String apply(@Nonnull Object input) {
            return ((Attachment) input).getName();
        }
    };

    /**
     * True when the preview list is not empty, using isEmpty applied to GET_PREVIEWS.
     */
    public static final Predicate<Attachment> HAS_PREVIEWS = Predicates.not(
            Predicates.compose(PredicateFactories.<AttachmentPreview>isEmpty(), GET_PREVIEWS));

    /**
     * Matches attachments whose name ends in an extension from the MimeTypes table; the check
     * ignores case.
     */
    public static final Predicate<Attachment> HAS_KNOWN_TYPE = Predicates.compose(MimeTypes.IS_KNOWN_FILE_NAME, GET_NAME);

    /**
     * A preview is a file source with an ID and pixel dimensions, and it can report whether its
     * local file exists.
     */
    public interface AttachmentPreview extends FileSource {
        public FlakeId getID();

        boolean fileExists();
        
        int getWidth();
        int getHeight();

        /**
         * Typed, unlike the outer helpers, so it takes AttachmentPreview directly.
         */
        Function<AttachmentPreview, Optional<File>> GET_FILE = new Function<AttachmentPreview, Optional<File>>() {
            @Nullable
            @Override
            @SneakyThrows
            public Optional<File> apply(@Nonnull AttachmentPreview attachment) {
                // The file is fetched only when hasFile holds. get() blocks on the future, and any
                // failure is rethrown unchecked by SneakyThrows.
                return ((FileSource) attachment).hasFile() ? Optional.fromNullable(((FileSource) attachment).getFile().get()) : Optional.<File>absent();
            }
        };

    }

    FlakeId getID();

    String getName();
    String getContentType();

    boolean isVoiceNote();
    boolean isValid();

    long getSize();
    String getPath();

    boolean fileExists();

    boolean isUploading();
    ProgressFuture<Attachment> getUploadProgress();

    List<AttachmentPreview> getPreviews();

    Optional<FlakeId> getLocalID();
}
