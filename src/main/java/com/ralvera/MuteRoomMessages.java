/*
 * Messages for muting or unmuting a room. A MuteRoomRequest holds the room id and the wanted
 * state. On each getCommand call it wraps them in MuteRoomData inside a SetMutedCommand of type
 * "set_muted" for the room controller. The reply is read into a MuteRoomResult with an untyped
 * "data" payload.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

public final class MuteRoomMessages {

    public static final class SetMutedCommand extends ApiCommand {
        /**
         * Both values are sent as one nested object under "data", with the keys room_id and muted.
         */
        @JsonProperty("data") private final MuteRoomData data;

        private SetMutedCommand(MuteRoomData data) {
            this.data = data;
        }

        public static SetMutedCommand of(MuteRoomData muteRoomData) {
            return new SetMutedCommand(muteRoomData);
        }

        /** Command type */
        @Override public final String getType() { return "set_muted"; }
    }

    /**
     * Lombok makes the constructor private and adds a static of(roomID, enableMute) whose argument
     * order follows the field order.
     */
    @AllArgsConstructor(staticName = "of") public static final class MuteRoomData {
        /** Room ID to mute or unmute. */
        @JsonProperty("room_id") private final FlakeId roomID;

        /** new muted state */
        @JsonProperty("muted") private final boolean enableMute;

    }

    public static final class MuteRoomRequest extends TypedApiRequest<MuteRoomResult> {
        private final FlakeId room;
        /**
         * true asks for the room to be muted and false for it to be unmuted; a primitive, so it is
         * always sent.
         */
        private final boolean enableMute;

        public MuteRoomRequest(FlakeId room, boolean enableMute) {
            this.room = room;
            this.enableMute = enableMute;
        }

        @Override protected final Class<? extends MuteRoomResult> getResultClass() { return MuteRoomResult.class; }

        /**
         * The flag is wrapped in MuteRoomData and then in the command, so the JSON is
         * {"data":{"room_id":…,"muted":true}} plus whatever ApiCommand adds.
         */
        @Override protected final ApiCommand getCommand() { return SetMutedCommand.of(MuteRoomData.of(room, enableMute)); }

        @Override public final WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.room;
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class MuteRoomResult extends CommandResult {
        @JsonProperty("data")
        private Object result;

        @Override public String toString() {
            return "MuteRoom.Result(result=" + getResult() + ")";
        }
    }
}
