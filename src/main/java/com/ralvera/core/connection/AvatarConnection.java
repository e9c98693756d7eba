/*
 * Declares asynchronous avatar transfers that report progress: downloading an entity's avatar of a
 * chosen size into a given file, and uploading a user or wall avatar, where each upload yields a
 * FlakeId.
 */
package com.ralvera.core.connection;

import com.ralvera.core.type.UAvatarEntityType;
import com.ralvera.core.type.UAvatarSize;
import com.ralvera.utils.concurrent.ProgressListenableFuture;

import java.io.File;
import com.ralvera.FlakeId;

public interface AvatarConnection {
    ProgressListenableFuture<File> downloadAvatar(UAvatarEntityType entityType, FlakeId entityId,
                                                  UAvatarSize avatarSize, File where);
    ProgressListenableFuture<FlakeId> uploadUserAvatar(UploadData avatar);
    ProgressListenableFuture<FlakeId> uploadWallAvatar(FlakeId wallId, UploadData avatar);
}
