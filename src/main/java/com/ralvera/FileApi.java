package com.ralvera;

import java.io.File;

public interface FileApi {

    ProgressFuture<FullAttachment> uploadChatAttachment(AccountId id, AccountId fallback, UploadSource source);

    ProgressFuture<FullAttachment> uploadRoomAttachment(AccountId id, FlakeId ref, UploadSource source);

    /**
     * Returns a future that reports progress while the server file (vpath) is fetched into the
     * destination file.
     */
    ProgressFuture<File> download(String vpath, File destination);

}
