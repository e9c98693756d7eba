/*
 * Messages for leaving a room: a LeaveRoomRequest builds a LeaveRoomCommand of type "leave" for
 * the room controller, and the response is read into a LeaveRoomResult.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import lombok.Data;
import lombok.EqualsAndHashCode;

public final class LeaveRoomMessages {

    public static final class LeaveRoomCommand extends ApiCommand {
        /** Room ID to leave. */
        @JsonProperty("id") private final FlakeId roomID;

        private LeaveRoomCommand(FlakeId roomID) {
            this.roomID = roomID;
        }

        /**
         * Static factory over the private constructor, which is the only way to build a command.
         */
        public static LeaveRoomCommand of(FlakeId roomRef) {
            return new LeaveRoomCommand(roomRef);
        }

        /** Command type */
        @Override public final String getType() { return "leave"; }
    }

    public static final class LeaveRoomRequest extends TypedApiRequest<LeaveRoomResult> {
        private final FlakeId room;

        public LeaveRoomRequest(FlakeId room) { this.room = room; }

        @Override protected final Class<? extends LeaveRoomResult> getResultClass() { return LeaveRoomResult.class; }

        @Override public final WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.room;
        }

        /**
         * A new command is built from the stored room id on each call.
         */
        @Override protected final ApiCommand getCommand() { return LeaveRoomCommand.of(room); }
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class LeaveRoomResult extends CommandResult {
        /**
         * The "data" payload is kept as an untyped Object and is printed as it is by toString.
         */
        @JsonProperty("data")
        private Object result;

        @Override public String toString() {
            return "LeaveRoom.Result(result=" + getResult() + ")";
        }
    }
}
