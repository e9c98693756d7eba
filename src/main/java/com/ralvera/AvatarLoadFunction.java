/*
 * Adapts AvatarLoader.load to a Guava Function, so each attachment of a new message becomes a
 * future of its upload source, loaded with the room's session.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import javax.annotation.Nonnull;

public final class AvatarLoadFunction implements Function<AttachmentFile, ListenableFuture<UploadSource>> {

	final ChatRoomMessages chatRoom;

	public AvatarLoadFunction(ChatRoomMessages chatRoom) {
		this.chatRoom = chatRoom;
	}

	@Override
	public ListenableFuture<UploadSource> apply(@Nonnull AttachmentFile input) {
		return AvatarLoader.load(chatRoom.session, input);
	}
}
