/*
 * Describes an upload: its content stream, file, path, length, name, MIME type, extra metadata and
 * thumbnail. It also attaches itself to a chat or room through a client API, returning a
 * progress-reporting future of the full attachment.
 */
package com.ralvera;

import com.google.common.base.Optional;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public interface UploadSource {

    ProgressFuture<FullAttachment> attachToChat(WiperClientApi api, AccountId id, AccountId fallback);

    ProgressFuture<FullAttachment> attachToRoom(WiperClientApi api, AccountId id, FlakeId ref);

    /**
     * Throws FileNotFoundException when the underlying file cannot be opened.
     */
    InputStream openStream() throws FileNotFoundException;
    File getFile();
    String getPath();
    long getLength();
    String getName();
    Optional<File> getFileOptional();
    Optional<MetaInfo> getAdditionalMeta();

    String getMimeType();

    Optional<FlakeId> getThumbnailOptional();
}
