/*
 * Maps a JSON "data" array of per-message receipt records, each naming a room, a message, an
 * update time and three sets of account ids: those that received, read or played it. getReceipts
 * flattens one record into receipt objects, one for each account under each status. Every receipt
 * from one record is stamped with that record's single time.
 */
package com.ralvera;

import com.google.common.collect.Iterables;
import com.google.common.base.Function;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.ralvera.core.connection.Event;
import com.ralvera.core.struct.MessageDeliveryStatus;

import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.val;

@Data
@EqualsAndHashCode(callSuper = true)
public final class RoomMessageReceiptsEvent extends BaseEvent {

    @JsonProperty("data")
    private final List<RoomReceiptData> roomReceiptData;

    public RoomMessageReceiptsEvent(@JsonProperty("version") String version,
                                    @JsonProperty("data") List<RoomReceiptData> roomReceiptData) {
        super(version);
        this.roomReceiptData = roomReceiptData;
    }

    @Override
    public Event.Type getType() {
        return Type.RoomMessageReceipts;
    }

    @Data
    public static final class RoomReceiptData {
        @JsonProperty("room_id")
        private final FlakeId roomID;
        @JsonProperty("message_id")
        private final RoomMessageId messageID;
        @JsonProperty("time")
        private final Timestamp updateTime;
        @JsonProperty("received")
        private final Set<AccountId> receivedIDs;
        @JsonProperty("read")
        private final Set<AccountId> readIDs;
        @JsonProperty("played")
        private final Set<AccountId> playedIDs;

        @JsonCreator
        public RoomReceiptData(@JsonProperty("room_id") FlakeId roomID,
                               @JsonProperty("message_id") RoomMessageId messageID,
                               @JsonProperty("time") Timestamp updateTime,
                               @JsonProperty("received") Set<AccountId> receivedIDs,
                               @JsonProperty("read") Set<AccountId> readIDs,
                               @JsonProperty("played") Set<AccountId> playedIDs) {
            this.roomID = roomID;
            this.messageID = messageID;
            this.updateTime = updateTime;
            // An absent or null JSON set becomes an empty immutable set, so getReceipts never
            // iterates null; a set that is present is kept by reference.
            this.receivedIDs = Optional.fromNullable(receivedIDs).or(ImmutableSet.<AccountId>of());
            this.readIDs = Optional.fromNullable(readIDs).or(ImmutableSet.<AccountId>of());
            this.playedIDs = Optional.fromNullable(playedIDs).or(ImmutableSet.<AccountId>of());
        }

        /**
         * Concatenates three per-status views in the order played, read, received, then copies
         * them into an immutable set that keeps first-seen order and drops any element equal to an
         * earlier one. Example: played empty, read {A}, received {A, B} yields a read receipt for
         * A first, then received receipts for A and B in that set's iteration order.
         */
        public Set<RoomMessageReceipt> getReceipts() {
            Iterable<RoomMessageReceipt> playedReceipts = makeReceipts(playedIDs, MessageDeliveryStatus.played, updateTime);
            Iterable<RoomMessageReceipt> readReceipts = makeReceipts(readIDs, MessageDeliveryStatus.read, updateTime);
            Iterable<RoomMessageReceipt> receivedReceipts = makeReceipts(receivedIDs, MessageDeliveryStatus.received, updateTime);

            return ImmutableSet.copyOf(Iterables.concat(playedReceipts, readReceipts, receivedReceipts));
        }

        private static Iterable<RoomMessageReceipt> makeReceipts(Iterable<AccountId> receiptIDs,
                                                                 MessageDeliveryStatus status,
                                                                 Timestamp updateTime) {
            // The transform returns a lazy view, so the factory runs only when copyOf iterates the
            // concatenation, and it makes a fresh receipt object for each id.
            return Iterables.transform(receiptIDs, new ReceiptFactory(updateTime, status));
        }

        /**
         * Turns one account id into a receipt with a fixed status and time; a single instance
         * serves every id of one status within one record.
         */
        static final class ReceiptFactory implements Function<AccountId, RoomMessageReceipt> {
            private final Timestamp time;
            private final MessageDeliveryStatus status;

            public ReceiptFactory(Timestamp time, MessageDeliveryStatus status) {
                this.time = time;
                this.status = status;
            }

            @Override
            public RoomMessageReceipt apply(AccountId receiptID) {
                RoomMessageReceipt receipt = new RoomMessageReceipt();
                receipt.id = receiptID;
                receipt.status = this.status;
                receipt.time = this.time;
                return receipt;
            }
        }
    }
}
