package com.ralvera;

import com.ralvera.core.type.UAvatarEntityType;
import com.ralvera.core.type.UAvatarSize;

import java.io.File;

/**
 * Avatar uploads and downloads through the API connection.
 */
public interface AvatarRepository {

    ProgressFuture<FlakeId> uploadUserAvatar(UploadSource source);

    ProgressFuture<FlakeId> uploadRoomAvatar(UploadSource source, FlakeId ref);

    ProgressFuture<File> downloadAvatar(UAvatarEntityType type, FlakeId source, UAvatarSize size, File destination);
}
