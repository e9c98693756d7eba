/*
 * Sends one message to a room. SendMessageRequest wraps the message data in a send command for the
 * room_message controller. The reply is parsed into SendMessageResult, whose data holds the
 * returned message id and creation time.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection.Controller;
import com.ralvera.core.struct.TRoomMessageData;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

/**
 * Sends message to room.
 */
public final class SendMessage {
    /**
     * Lombok generates the static factory of(messageData) from the single final field; the data is
     * serialized under data.
     */
    @RequiredArgsConstructor(staticName = "of")
    public static final class SendMessageCommand extends ApiCommand {
        @JsonProperty("data") private final TRoomMessageData messageData;

        @Override public String getType() {
            return "send";
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class SendMessageResult extends CommandResult {
        @JsonProperty("data") private SendMessageData result;

        @Override public String toString() {
            return "SendMessage.Result(result=" + getResult() + ")";
        }
    }


    @Data
    public static final class SendMessageData {
        /**
         * Mapped from the id and created keys of the reply's data object; by Jackson's default,
         * either stays null if its key is absent.
         */
        @JsonProperty("id") private RoomMessageId ID;
        @JsonProperty("created") private Timestamp createdAt;

        @Override public String toString() {
            return "SendMessage.Data(ID=" + getID() + ", createdAt=" + getCreatedAt() + ")";
        }
    }


    public static final class SendMessageRequest extends TypedApiRequest<SendMessageResult> {
        private final TRoomMessageData messageData;

        /**
         * A fresh command wraps the same message data on every call.
         */
        @Override protected ApiCommand getCommand() {
            return SendMessageCommand.of(messageData);
        }

        public SendMessageRequest(TRoomMessageData messageData) {
            this.messageData = messageData;
        }

        @Override protected Class<? extends SendMessageResult> getResultClass() {
            return SendMessageResult.class;
        }

        @Override public Controller getController() {
            return Controller.room_message;
        }
    }

}
