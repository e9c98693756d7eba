/*
 * Declares asynchronous file transfers that report progress. A download fetches a URI into a local
 * file. An upload produces a TFullAttachment, either sent from a sender to a recipient given as an
 * account id or a string, or sent to the id ufeedOrConvoId.
 */
package com.ralvera.core.connection;

import com.ralvera.core.struct.TFullAttachment;
import com.ralvera.utils.concurrent.ProgressListenableFuture;

import java.io.File;
import com.ralvera.AccountId;
import com.ralvera.FlakeId;
import com.ralvera.Either;

public interface FileStorageConnection {
    
    ProgressListenableFuture<File> downloadFile(String uri, File toFile);
    
    ProgressListenableFuture<TFullAttachment> uploadAttachment(
            AccountId senderID,
            Either<AccountId, String> recipient, 
            UploadData file);
    
    ProgressListenableFuture<TFullAttachment> uploadAttachment(
            FlakeId ufeedOrConvoId, 
            UploadData file);

}
