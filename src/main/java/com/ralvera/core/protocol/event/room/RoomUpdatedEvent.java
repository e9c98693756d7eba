/*
 * Carries a room-updated event made of a version string plus a TRoom built from the "data" JSON
 * object, and reports its type as RoomUpdated. The nested Deserializer reads "data" as a tree and
 * maps it to TRoom through the shared mapper. It then records on the room whether the payload
 * contained an "avatar" key.
 */
package com.ralvera.core.protocol.event.room;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ralvera.BaseEvent;
import com.ralvera.JacksonMapperHolder;
import com.ralvera.core.connection.Event;
import com.ralvera.core.struct.TRoom;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import java.io.IOException;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public final class RoomUpdatedEvent extends BaseEvent {

    private final static ObjectMapper mapper = JacksonMapperHolder.getMapper();

    @JsonProperty("data")
    @JsonDeserialize(using = Deserializer.class)
    private final TRoom roomUpdates;

    public RoomUpdatedEvent(@JsonProperty("version") String version,
                            @JsonProperty("data") @JsonDeserialize(using = Deserializer.class) TRoom roomUpdates) {
        super(version);
        this.roomUpdates = roomUpdates;
    }

    @Override
    public final Event.Type getType() {
        return Event.Type.RoomUpdated;
    }

    public static class Deserializer extends JsonDeserializer<TRoom> {

        @Override
        public TRoom deserialize(JsonParser parser, DeserializationContext ctx) throws IOException {
            // Reading a tree first lets the same node be both mapped to TRoom and checked for the
            // avatar key, since the parser's stream can only be consumed once.
            JsonNode node = parser.getCodec().readTree(parser);
            TRoom room = mapper.readValue(node.traverse(), TRoom.class);
            // Presence alone decides the flag: a payload with "avatar": null still sets it to
            // true.
            room.setAvatarChanged(node.has("avatar"));
            return room;
        }
    }
}
