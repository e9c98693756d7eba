/*
 * Last step of sending a new room message: on the room's serial executor it stores the outgoing
 * message and starts its send, then returns the message's RoomMessage view paired with that send's
 * future.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.ralvera.client.groupchat.message.RoomMessage;
import com.ralvera.core.struct.TRoomMessage;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public final class RoomMessageSendFunction implements Function<ChatRoomMessages.OutgoingMessage, Pair<RoomMessage, ListenableFuture<TRoomMessage>>> {

	final ChatRoomMessages chatRoom;

	public RoomMessageSendFunction(ChatRoomMessages chatRoom) {
		this.chatRoom = chatRoom;
	}

	@Override
	public Pair<RoomMessage, ListenableFuture<TRoomMessage>> apply(@Nonnull final ChatRoomMessages.OutgoingMessage outgoing) {
		return chatRoom.serialExecutor.call(new ValueSupplier<Pair<RoomMessage, ListenableFuture<TRoomMessage>>>() {
			@Override
			public Pair<RoomMessage, ListenableFuture<TRoomMessage>> compute() {
				// Storing and starting happen in one serial call, so no other store or sender
				// change can run between them.
				chatRoom.store.addValue(outgoing);

				return ImmutablePair.<RoomMessage, ListenableFuture<TRoomMessage>>of(ChatRoomMessages.RoomMessageAdapter.of(outgoing), chatRoom.sender.getOrStart(outgoing));
			}
		});
	}
}
