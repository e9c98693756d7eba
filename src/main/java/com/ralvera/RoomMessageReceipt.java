package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.struct.MessageDeliveryStatus;

import org.apache.commons.lang3.ObjectUtils;

import lombok.EqualsAndHashCode;

/**
 * Equality uses only id, so receipts from one account compare equal whatever their status or time.
 */
@EqualsAndHashCode(of = {"id"})
public final class RoomMessageReceipt implements Mergeable {

    @JsonProperty("status")
    public MessageDeliveryStatus status;

    @JsonProperty("time")
    public Timestamp time;

    @JsonProperty("id")
    public AccountId id;

    @Override
    public Object mergeUpdate(Object obj) {
        // The argument is cast unchecked, so merging any other type throws ClassCastException.
        RoomMessageReceipt receipt = (RoomMessageReceipt) obj;
        // The update is taken only when ObjectUtils.compare returns exactly 1, that is when
        // this.time orders after receipt.time; a null time orders before any non-null one by
        // default.
        if (ObjectUtils.compare(this.time, receipt.time) == 1) {
            this.status = MergeUtils.mergeValue(this.status, receipt.status);
            this.time = MergeUtils.mergeValue(this.time, receipt.time);
        }
        return this;
    }

    @Override
    public Object getID() {
        return this.id;
    }

    @Override
    public String toString() {
        return "TRoomMessageReceipt(ID=" + id + ", status=" + status + ", time=" + time + ")";
    }
}
