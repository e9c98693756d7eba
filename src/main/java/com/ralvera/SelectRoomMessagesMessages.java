/*
 * Messages for fetching a window of messages in one room around an anchor message, sent to the
 * room_message controller as a "select" command. The request stores the room, the anchor and how
 * many older and newer messages to return. On each getCommand call it packs them into a
 * SelectRoomMessagesInfo. The result carries the message list plus newer and older ids and
 * implements AbstractFetchable.Borders over RoomMessageId.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.AbstractFetchable;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.struct.TRoomMessage;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

public final class SelectRoomMessagesMessages {

    public final static class SelectRoomMessagesCommand extends ApiCommand {
        @JsonProperty("data") private final SelectRoomMessagesInfo data;

        private SelectRoomMessagesCommand(SelectRoomMessagesInfo data) {
            this.data = data;
        }

        public static SelectRoomMessagesCommand of(SelectRoomMessagesInfo selectRoomMessagesInfo) {
            return new SelectRoomMessagesCommand(selectRoomMessagesInfo);
        }

        /** Command type */
        @Override public final String getType() { return "select"; }
    }

    /**
     * The generated of(roomID, anchor, countOlder, countNewer) follows field order; the two int
     * counts have the same type, so swapping them still compiles.
     */
    @AllArgsConstructor(staticName = "of")
    public static final class SelectRoomMessagesInfo {
        @JsonProperty("room_id") private final FlakeId roomID;
        @JsonProperty("anchor") private final RoomMessageId anchor;
        /**
         * Primitive counts are always sent, so a caller wanting only newer messages passes
         * countOlder 0 and, say, countNewer 20.
         */
        @JsonProperty("count_older") private final int countOlder;
        @JsonProperty("count_newer") private final int countNewer;
    }

    public final static class SelectRoomMessagesRequest extends TypedApiRequest<SelectRoomMessagesResult> {
        private final FlakeId roomID;
        private final RoomMessageId anchor;
        private final int countOlder;
        private final int countNewer;

        public SelectRoomMessagesRequest(FlakeId roomID, RoomMessageId anchor, int countOlder, int countNewer) {
            this.roomID = roomID;
            this.anchor = anchor;
            this.countOlder = countOlder;
            this.countNewer = countNewer;
        }

        @Override protected final Class<? extends SelectRoomMessagesResult> getResultClass() { return SelectRoomMessagesResult.class; }

        @Override protected final ApiCommand getCommand() {
            // Arguments go in field order, so countOlder reaches "count_older" and countNewer
            // reaches "count_newer".
            return SelectRoomMessagesCommand.of(SelectRoomMessagesInfo.of(roomID, anchor, countOlder, countNewer));
        }

        @Override public final WiperApiConnection.Controller getController() {
            // Message selection goes to room_message, while the room-level commands in the other
            // files go to room.
            return WiperApiConnection.Controller.room_message;
        }
    }

    /**
     * The Borders interface ties this result to fetch code typed on RoomMessageId, next to the
     * newer and older ids read from the reply.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class SelectRoomMessagesResult extends CommandResult
            implements AbstractFetchable.Borders<RoomMessageId> {
        /**
         * The message list is read from the "data" key of the reply.
         */
        @JsonProperty("data") private List<TRoomMessage> messages;
        @JsonProperty("newer_id") private RoomMessageId newerID;
        @JsonProperty("older_id") private RoomMessageId olderID;

        @Override public String toString() {
            return "SelectRoomMessages.Result(messages=" + getMessages() + ", newerID=" + getNewerID() + ", olderID="
                    + getOlderID() + ")";
        }
    }
}
