/*
 * Sorts MIME content type strings by their major-type prefix into image, audio, video or unknown,
 * each with a label string resource. Each form of detect, the string method, the attachment method
 * and both Function forms, goes through the same prefix scan. typePrefix is set in the static
 * block at the end, after the constants are built. For that reason, nothing may call detect while
 * an enum constant is being constructed.
 */
package com.ralvera.android.utils;

import com.google.common.collect.ImmutableMap;
import com.ralvera.Attachment;
import com.google.common.base.Function;
import com.ralvera.StringUtils2;
import com.ralvera.android.R;

import java.util.Map;

public enum ContentType {

    IMAGE(R.string.media_type_image),
    AUDIO(R.string.media_type_audio),
    VIDEO(R.string.media_type_video),
    UNKNOWN(R.string.media_type_file)
    ;

    public static final String IMAGE_PREFIX = "image/";
    public static final String AUDIO_PREFIX = "audio/";
    public static final String VIDEO_PREFIX = "video/";

    /**
     * A shared Function view of detect(String); a field and methods can share a name in Java, so
     * detect also names methods.
     */
    public static final Function<String, ContentType> detect = new TypeDetector();
    private static final ImmutableMap<String, ContentType> typePrefix;

    private final int labelResId;

    ContentType(int labelResId) {
        this.labelResId = labelResId;
    }

    /**
     * Returns the constant for the first prefix that starts the string and UNKNOWN when none does.
     * The prefixes cannot overlap, so the order does not matter: video/mp4 gives VIDEO and
     * application/pdf gives UNKNOWN. The match is case-sensitive.
     */
    public static ContentType detect(String contentType) {
        for (Map.Entry<String, ContentType> entry : typePrefix.entrySet()) {
            if (StringUtils2.startsWith(contentType, entry.getKey())) {
                return entry.getValue();
            }
        }
        return UNKNOWN;
    }

    public static ContentType detect(Attachment attachment) {
        return detect(attachment.getContentType());
    }

    public static boolean isVideo(String contentType) {
        return detect(contentType) == VIDEO;
    }

    public static boolean isAudio(String contentType) {
        return detect(contentType) == AUDIO;
    }

    public static boolean isImage(String contentType) {
        return detect(contentType) == IMAGE;
    }

    /**
     * Each call returns a new Function that classifies an attachment by its content type.
     */
    public static Function<Attachment, ContentType> detect() {
        return new Function<Attachment, ContentType>() {
            @Override
            public ContentType apply(Attachment attachment) {
                return detect(attachment);
            }
        };
    }

    public final int getLabelResId() {
        return labelResId;
    }

    public static final class TypeDetector implements Function<String, ContentType> {
        @Override
        public ContentType apply(String contentType) {
            return detect(contentType);
        }
    }

    // Static initialization
    static {
        // ImmutableMap.of keeps this insertion order for the scan in detect.
        typePrefix = ImmutableMap.of(
                IMAGE_PREFIX, IMAGE,
                VIDEO_PREFIX, VIDEO,
                AUDIO_PREFIX, AUDIO
        );
    }
}
