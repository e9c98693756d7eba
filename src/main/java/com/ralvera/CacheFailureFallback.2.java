package com.ralvera;

import java.util.List;

/**
 * Logs a failed attachment caching, then passes the same failure on rather than recovering from
 * it.
 */
public final class CacheFailureFallback implements FutureFallback<List<UploadSource>> {

	final ChatRoomMessages chatRoom;

	public CacheFailureFallback(ChatRoomMessages chatRoom) {
		this.chatRoom = chatRoom;
	}

	@Override
	public ListenableFuture<List<UploadSource>> recover(Throwable t) {
		ChatRoomMessages.LOG.error("Failed to cache attachments: {}", GeneralUtils.describeThrowable(t));
		return Futures.<List<UploadSource>>failed(t);
	}
}
