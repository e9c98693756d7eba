package com.ralvera.core.connection;

import com.ralvera.core.struct.TFullAttachment;
import com.ralvera.core.type.UAccountID;
import com.ralvera.core.type.UFlakeID;
import com.ralvera.utils.Either;
import com.ralvera.utils.concurrent.ProgressListenableFuture;

import java.io.File;

/**
 * Downloads by URI into a file, or uploads an attachment to a recipient or to a feed or
 * conversation.
 */
public interface FileStorageConnection {
    
    ProgressListenableFuture<File> downloadFile(String uri, File toFile);
    
    /**
     * The recipient is given either as an account ID or as a string.
     */
    ProgressListenableFuture<TFullAttachment> uploadAttachment(
            UAccountID senderID,
            Either<UAccountID, String> recipient, 
            UploadData target);
    
    ProgressListenableFuture<TFullAttachment> uploadAttachment(
            UFlakeID ufeedOrConvoId, 
            UploadData target);

}
