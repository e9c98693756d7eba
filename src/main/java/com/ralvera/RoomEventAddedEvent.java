/*
 * Has the same payload and JSON mapping as the room-message-added event (a version, a FlakeId key
 * and a list of new room messages) and differs only in the event type it reports.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.Event;
import com.ralvera.core.struct.TRoomMessage;

import java.util.List;

public final class RoomEventAddedEvent extends RoomMessageAddedEvent {

    public RoomEventAddedEvent(@JsonProperty("version") String version,
                               @JsonProperty("key") FlakeId key,
                               @JsonProperty("data") List<TRoomMessage> newMessages) {
        super(version, key, newMessages);
    }

    @Override
    public Event.Type getType() {
        return Type.RoomEventAdded;
    }
}
