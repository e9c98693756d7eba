/*
 * Fallback for the attachment-loading step of a room send: it logs the failure's description and
 * returns a failed future with the same throwable, so the send still fails.
 */
package com.ralvera;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

public final class RoomCacheFailureFallback implements AsyncFunction<Throwable, List<UploadSource>> {

	final ChatRoomMessages chatRoom;

	public RoomCacheFailureFallback(ChatRoomMessages chatRoom) {
		this.chatRoom = chatRoom;
	}

	@Override
	public ListenableFuture<List<UploadSource>> apply(Throwable t) {
		ChatRoomMessages.LOG.error("Failed to cache attachments: {}", GeneralUtils.describeThrowable(t));
		return Futures.<List<UploadSource>>failed(t);
	}
}
