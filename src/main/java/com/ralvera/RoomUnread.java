package com.ralvera;

import com.google.common.base.Function;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public final class RoomUnread {
    /**
     * Maps an unread entry to its room reference for keying collections by room.
     */
    public static final Function<RoomUnread, FlakeId> roomIdExtractor = new Function<RoomUnread, FlakeId>() {
        @Override
        public FlakeId apply(@Nonnull RoomUnread unread) {
            return unread.roomId;
        }
    };

    @JsonProperty("room_id")
    public FlakeId roomId;

    /**
     * Primitive long: an absent count field deserializes to 0.
     */
    @JsonProperty("count")
    public long count;

    @Override
    public String toString() {
        return "TRoomUnread(roomID=" + roomId + ", unreadCounter=" + count + ")";
    }
}
