/*
 * Wipes a room's messages starting from a given message. WipeRoomConversationRequest builds a wipe
 * command from the room id and message id for the room_message controller. The reply is parsed
 * into WipeRoomConversationResult, whose data is a single TRoomMessage. The getWipeEvent function
 * lets callers pull that message out of a result, for example in a Guava transform.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection.Controller;
import com.ralvera.core.struct.TRoomMessage;

import javax.annotation.Nonnull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

/**
 * Wipe room (ordered) messages starting from message.
 */
public final class WipeRoomConversation {
	@RequiredArgsConstructor(staticName = "of")
	public static final class WipeRoomConversationCommand extends ApiCommand {
		@JsonProperty("room_id")    private final FlakeId roomID;
		@JsonProperty("message_id")   private final RoomMessageId messageID;

		@Override public final String getType() {
			return "wipe";
		}
	}

	@Data
	@EqualsAndHashCode(callSuper = true)
	public static class WipeRoomConversationResult extends CommandResult {
		public static final Function<WipeRoomConversationResult, TRoomMessage> getWipeEvent = new Function<WipeRoomConversationResult, TRoomMessage>() {
			// @Nonnull is only a hint; a null result makes this call throw NullPointerException.
			@Override public final TRoomMessage apply(@Nonnull WipeRoomConversationResult result) {
				return result.getWipeEvent();
			}
		};

		@JsonProperty("data") private TRoomMessage wipeEvent;

		@Override public String toString() {
			return "WipeRoomConversation.Result(wipeEvent=" + getWipeEvent() + ")";
		}
	}


	public static final class WipeRoomConversationRequest extends TypedApiRequest<WipeRoomConversationResult> {
		private final FlakeId roomID;
		private final RoomMessageId messageID;

		@Override protected final ApiCommand getCommand() {
			// Both ids are passed as stored, in the order roomID then messageID that Lombok's of()
			// takes from the field declarations.
			return WipeRoomConversationCommand.of(roomID, messageID);
		}

		public WipeRoomConversationRequest(FlakeId roomID, RoomMessageId messageID) {
			this.roomID = roomID;
			this.messageID = messageID;
		}

		@Override protected final Class<? extends WipeRoomConversationResult> getResultClass() {
			return WipeRoomConversationResult.class;
		}

		@Override public final Controller getController() {
			return Controller.room_message;
		}
	}

}
