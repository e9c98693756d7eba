package com.ralvera;

import com.google.common.base.Optional;

/**
 * An upload source that uploads itself through the client's file API: to a chat history or to a
 * room; the MIME type follows the file name.
 */
public abstract class AbstractAttachment2 implements UploadSource {

    @Override
    public ProgressFuture<FullAttachment> attachToChat(WiperClientApi api, AccountId id, AccountId fallback) {
        return api.getFileApi().uploadChatAttachment(id, fallback, this);
    }

    @Override
    public ProgressFuture<FullAttachment> attachToRoom(WiperClientApi api, AccountId id, FlakeId ref) {
        return api.getFileApi().uploadRoomAttachment(id, ref, this);
    }

    @Override
    public String getMimeType() {
        return MimeTypes.getMimeType(MimeTypes.getExtension(getName()));
    }

    @Override
    public Optional<FlakeId> getThumbnailOptional() {
        return Optional.absent();
    }
}
