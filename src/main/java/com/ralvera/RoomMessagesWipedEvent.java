/*
 * JSON-mapped event with a FlakeId key and one room message under "data" describing the wipe.
 * Unlike the added-messages event it holds a single message rather than a list, and Lombok
 * equality includes the base event's fields.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.Event;
import com.ralvera.core.struct.TRoomMessage;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public final class RoomMessagesWipedEvent extends BaseEvent {
    @JsonProperty("key")
    private final FlakeId key;

    @JsonProperty("data")
    private final TRoomMessage wipeEvent;


    public RoomMessagesWipedEvent(@JsonProperty("version") String version,
                                  @JsonProperty("key") FlakeId key,
                              @JsonProperty("data") TRoomMessage wipeEvent) {
        super(version);
        this.key = key;
        this.wipeEvent = wipeEvent;
    }

    @Override
    public Event.Type getType() {
        return Type.RoomMessagesWiped;
    }
}
