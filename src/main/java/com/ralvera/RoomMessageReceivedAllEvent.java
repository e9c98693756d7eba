/*
 * JSON-mapped event carrying a FlakeId key and, under "data", a holder with one room message id.
 * The class is non-final so the read-all event can share this mapping and override only the
 * reported type.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.Event;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Data
@EqualsAndHashCode(callSuper = true)
public class RoomMessageReceivedAllEvent extends BaseEvent {

    @JsonProperty("key")
    private final FlakeId key;

    @Getter
    @JsonProperty("data")
    private final RoomReceiptData receiptData;

    public RoomMessageReceivedAllEvent(@JsonProperty("version") String version,
                               @JsonProperty("key") FlakeId key,
                               @JsonProperty("data") RoomReceiptData receiptData) {
        super(version);
        this.key = key;
        this.receiptData = receiptData;
    }

    @Override
    public Event.Type getType() {
        return Type.RoomMessageReceivedAll;
    }

    /**
     * The "message_id" value reaches this final field through the JsonCreator constructor; an
     * absent key leaves it null.
     */
    @Data
    public static final class RoomReceiptData {
        @JsonProperty("message_id")
        private final RoomMessageId messageID;

        @JsonCreator
        public RoomReceiptData(@JsonProperty("message_id") RoomMessageId id) {
            this.messageID = id;
        }
    }
}
