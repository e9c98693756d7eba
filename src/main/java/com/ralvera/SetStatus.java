/*
 * Reports a delivery status for one room message. SetStatusRequest stores the room id, message id,
 * status and time. On each getCommand call it packs them into a set_status command sent to the
 * room_message controller. The reply is parsed into SetStatusResult, whose data is kept untyped.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection.Controller;
import com.ralvera.core.struct.MessageDeliveryStatus;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

/**
 * Send (+- receive) message status.
 */
public final class SetStatus {
    /**
     * Lombok's of() takes the four fields in declaration order, which the call in getCommand
     * relies on.
     */
    @RequiredArgsConstructor(staticName = "of")
    public static final class SetStatusCommand extends ApiCommand {
        @JsonProperty("room_id") private final FlakeId roomID;
        @JsonProperty("message_id") private final RoomMessageId messageID;
        @JsonProperty("status") private final MessageDeliveryStatus status;
        @JsonProperty("time") private final Timestamp time;

        @Override public final String getType() {
            return "set_status";
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class SetStatusResult extends CommandResult {
        /**
         * Declared as Object, so Jackson keeps the data value as a plain map, list, string, number
         * or boolean rather than a typed entity.
         */
        @JsonProperty("data") private Object result;

        @Override public String toString() {
            return "SetStatus.Result(result=" + getResult() + ")";
        }
    }


    public static final class SetStatusRequest extends TypedApiRequest<SetStatusResult> {
        private final FlakeId roomID;
        private final RoomMessageId messageID;
        private final MessageDeliveryStatus status;
        private final Timestamp time;

        @Override protected final ApiCommand getCommand() {
            // None of the values is checked for null; each is passed through as given.
            return SetStatusCommand.of(roomID, messageID, status, time);
        }

        public SetStatusRequest(FlakeId roomID, RoomMessageId messageID, MessageDeliveryStatus status, Timestamp time) {
            this.roomID = roomID;
            this.messageID = messageID;
            this.status = status;
            this.time = time;
        }

        @Override protected final Class<? extends SetStatusResult> getResultClass() {
            return SetStatusResult.class;
        }

        @Override public final Controller getController() {
            return Controller.room_message;
        }
    }

}
