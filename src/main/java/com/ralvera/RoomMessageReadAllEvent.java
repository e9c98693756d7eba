/*
 * Reuses the received-all event's JSON mapping (version, key and a message id under "data") and
 * only swaps the reported type to read-all, so equality still rests on the parent's fields.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.Event;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
public final class RoomMessageReadAllEvent extends RoomMessageReceivedAllEvent {

    public RoomMessageReadAllEvent(@JsonProperty("version") String version,
                              @JsonProperty("key") FlakeId key,
                              @JsonProperty("data") RoomReceiptData receiptData) {
        super(version, key, receiptData);
    }

    @Override
    public Event.Type getType() {
        return Type.RoomMessageReadAll;
    }
}
