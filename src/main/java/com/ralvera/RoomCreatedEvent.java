/*
 * room-created event whose JSON "data" object binds to the TRoom that the Lombok-generated
 * getNewRoom returns; it has no key, only the version and the room
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.struct.TRoom;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode(callSuper = true)
@ToString
public final class RoomCreatedEvent extends BaseEvent {

    @JsonProperty("data")
    private final TRoom newRoom;

    public RoomCreatedEvent(
        @JsonProperty("version") String version,
        @JsonProperty("data") TRoom newRoom
    ) {
        super(version);
        this.newRoom = newRoom;
    }

    @Override
    public Type getType() {
        return Type.RoomCreated;
    }

}
