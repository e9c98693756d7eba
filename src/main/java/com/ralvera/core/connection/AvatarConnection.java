package com.ralvera.core.connection;

import com.ralvera.core.type.UAvatarEntityType;
import com.ralvera.core.type.UAvatarSize;
import com.ralvera.core.type.UFlakeID;
import com.ralvera.utils.concurrent.ProgressListenableFuture;

import java.io.File;

public interface AvatarConnection {
    /**
     * Downloads an avatar of the given entity and size into the given file, reporting progress
     * through the returned future.
     */
    ProgressListenableFuture<File> downloadAvatar(UAvatarEntityType entityType, UFlakeID entityId,
                                                  UAvatarSize avatarSize, File where);
    /**
     * Both uploads resolve to the ID the server assigns to the stored avatar.
     */
    ProgressListenableFuture<UFlakeID> uploadUserAvatar(UploadData avatar);
    ProgressListenableFuture<UFlakeID> uploadWallAvatar(UFlakeID wallId, UploadData avatar);
}
