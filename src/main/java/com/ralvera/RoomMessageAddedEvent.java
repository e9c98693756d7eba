/*
 * JSON-mapped event announcing added room messages: "version" goes to the base event, "key" to a
 * FlakeId and "data" to the message list. The class is non-final, so a subclass can reuse this
 * mapping under another event type.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.Event;
import com.ralvera.core.struct.TRoomMessage;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Data
@EqualsAndHashCode(callSuper = true)
public class RoomMessageAddedEvent extends BaseEvent {

    @JsonProperty("data")
    private final List<TRoomMessage> newMessages;

    @Getter
    @JsonProperty("key")
    private final FlakeId key;

    /**
     * Both values are stored as given, so a missing "data" or "key" in the JSON leaves that field
     * null.
     */
    public RoomMessageAddedEvent(@JsonProperty("version") String version,
                                 @JsonProperty("key") FlakeId key,
                                 @JsonProperty("data") List<TRoomMessage> newMessages) {
        super(version);
        this.key = key;
        this.newMessages = newMessages;
    }

    @Override
    public Event.Type getType() {
        return Event.Type.RoomMessageAdded;
    }

}
