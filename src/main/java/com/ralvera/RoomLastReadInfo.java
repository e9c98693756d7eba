package com.ralvera;

import com.google.common.base.Function;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;

/**
 * Equality and hash cover all three fields, so two infos differing only in a message id are
 * distinct keys.
 */
@EqualsAndHashCode
public final class RoomLastReadInfo {
    /**
     * This extractor is typed on RoomRecent and reads RoomRecent.roomId, not this class's field,
     * so it cannot be applied to RoomLastReadInfo instances.
     */
    public static final Function<RoomRecent, FlakeId> roomIdExtractor = new Function<RoomRecent, FlakeId>() {
        @Override
        public FlakeId apply(@Nonnull RoomRecent recent) {
            return recent.roomId;
        }
    };

    @JsonProperty("room_id")
    public FlakeId roomId;

    @JsonProperty("last_read_message_id")
    public RoomMessageId lastReadMessageId;

    @JsonProperty("last_received_message_id")
    public RoomMessageId lastReceivedMessageId;

    @Override
    public String toString() {
        return "TRoomLastReadInfo(roomID=" + roomId + ", lastReadMessageID=" + lastReadMessageId
                + ", lastReceivedMessageID=" + lastReceivedMessageId + ")";
    }
}
