/*
 * Turns the list of loaded upload sources into a new OutgoingMessage for the room; only the first
 * source becomes the pending attachment, and an empty list gives none.
 */
package com.ralvera;

import com.google.common.base.Function;
import java.util.List;

import javax.annotation.Nonnull;

public final class RoomOutgoingMessageFactory implements Function<List<UploadSource>, ChatRoomMessages.OutgoingMessage> {

	final ChatRoomMessages chatRoom;
	final NewMessage message;

	public RoomOutgoingMessageFactory(ChatRoomMessages chatRoom, NewMessage message) {
		this.chatRoom = chatRoom;
		this.message = message;
	}

	@Override
	public ChatRoomMessages.OutgoingMessage apply(@Nonnull List<UploadSource> input) {
		return chatRoom.new OutgoingMessage(message, CollectionUtils2.firstOrAbsent(input));
	}
}
