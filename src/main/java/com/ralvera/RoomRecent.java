package com.ralvera;

import com.google.common.base.Function;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.struct.TRoomMessage;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;

/**
 * Equality covers the whole message, so a changed last message makes the entry unequal.
 */
@EqualsAndHashCode
public final class RoomRecent {
    /**
     * Maps a recent entry to its room, for keying or indexing collections of RoomRecent by room.
     */
    public static final Function<RoomRecent, FlakeId> roomIdExtractor = new Function<RoomRecent, FlakeId>() {
        @Override
        public FlakeId apply(@Nonnull RoomRecent recent) {
            return recent.roomId;
        }
    };

    @JsonProperty("room_id")
    public FlakeId roomId;

    @JsonProperty("message")
    public TRoomMessage message;

    @JsonProperty("first_message_id")
    public RoomMessageId firstMessageId;

    @Override
    public String toString() {
        return "TRoomRecent(roomID=" + roomId + ", lastMessage=" + message + ", firstMessageID=" + firstMessageId
                + ")";
    }
}
