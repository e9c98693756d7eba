/*
 * Tells whether a URL points to video by mapping its file extension to a MIME type and then to a
 * ContentType. A missing extension or an unknown MIME type yields false.
 */
package com.ralvera;

import android.webkit.MimeTypeMap;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.ralvera.android.utils.ContentType;

public final class VideoUrls {
    private static final MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();

    public static boolean isVideoUrl(String url){
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        Optional<String> mime = extension == null ? Optional.<String>absent()
                : Optional.fromNullable(mimeTypes.getMimeTypeFromExtension(extension));

        // Keeps the detected type only if it is VIDEO; whether anything remains is the answer.
        return OptionalUtils.filterOptional(mime.transform(ContentType.detect),
                Predicates.equalTo(ContentType.VIDEO)).isPresent();
    }
}
