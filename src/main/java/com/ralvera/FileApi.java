package com.ralvera;

import java.io.File;

public interface FileApi {

    ProgressFuture<FullAttachment> fetchAvatar(AccountId id, AccountId fallback, UploadSource source);

    ProgressFuture<FullAttachment> fetchAvatarByRef(AccountId id, FlakeId ref, UploadSource source);

    /**
     * Returns a future that reports progress while the file is sent; the first argument is passed
     * through unchanged.
     */
    ProgressFuture<File> uploadFile(String localeTag, File file);

}
