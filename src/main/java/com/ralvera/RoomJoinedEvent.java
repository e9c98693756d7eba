/*
 * JSON-mapped event for joining a room: the "data" object binds to a nested holder with the room,
 * its recent content and a mute flag, and Lombok equality also compares the base event's fields.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.client.contact.status.ConversationStatus;
import com.ralvera.core.connection.Event;
import com.ralvera.core.struct.TRoom;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public final class RoomJoinedEvent extends BaseEvent {

    @JsonProperty("data")
    private final RoomJoinedData roomJoinedData;

    public RoomJoinedEvent(@JsonProperty("version") String version,
                           @JsonProperty("data") RoomJoinedData roomJoinedData) {
        super(version);
        this.roomJoinedData = roomJoinedData;
    }

    @Override
    public Event.Type getType() {
        return Type.RoomJoined;
    }

    @Data
    public static final class RoomJoinedData {
        @JsonProperty("room")
        private TRoom room;
        @JsonProperty("recent")
        private RoomRecent recent;
        @JsonProperty("is_muted")
        private boolean isMuted;

        /**
         * Derives the conversation status from the mute flag: true gives muted, false gives
         * normal, and a missing "is_muted" key leaves the primitive at false, so the status is
         * normal.
         */
        public ConversationStatus getStatus() {
            return isMuted ? ConversationStatus.muted : ConversationStatus.normal;
        }
    }
}
