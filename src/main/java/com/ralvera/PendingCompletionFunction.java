/*
 * Ignores its input and calls send on every message held in the room's store, giving one future
 * that completes with null once all those sends have combined.
 */
package com.ralvera;

import com.google.common.base.Functions;

import javax.annotation.Nonnull;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;

public final class PendingCompletionFunction implements Function<Object, ListenableFuture<Void>> {

	final ChatRoomMessages chatRoom;

	public PendingCompletionFunction(ChatRoomMessages chatRoom) {
		this.chatRoom = chatRoom;
	}

	@Override
	public ListenableFuture<Void> apply(@Nonnull Object input) {
		Iterable<ListenableFuture<Void>> futures = CollectionUtils.transform(chatRoom.store, PendingMessage.sendFunction);
		return Futures.map(Futures.combine(futures), Functions.constant(GeneralUtils.nullVoid));
	}
}
