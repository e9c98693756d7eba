package com.ralvera;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvera.core.db.persister.RoomMessageIDPersister;
import com.ralvera.core.db.persister.UDateTimePersister;
import com.ralvera.core.db.persister.UFlakeIDPersister;
import com.ralvera.core.struct.MessageDeliveryStatus;

/**
 * A delivery receipt (received, read or played) this user owes the sender of a group-chat
 * message, kept until the server confirmed it (RoomReceiptsSyncManager). Its id is
 * "room/message/status", so the same receipt is stored and sent once.
 */
@DatabaseTable(tableName = "room_receipt")
public final class RoomReceipt implements Identifiable<String> {

    @DatabaseField(columnName = "id", id = true)
    private String id;

    @DatabaseField(columnName = "room_id", persisterClass = UFlakeIDPersister.class)
    private FlakeId roomID;

    @DatabaseField(columnName = "message_id", persisterClass = RoomMessageIDPersister.class)
    private RoomMessageId messageID;

    @DatabaseField(columnName = "status", dataType = DataType.ENUM_STRING)
    private MessageDeliveryStatus status;

    @DatabaseField(columnName = "time", persisterClass = UDateTimePersister.class)
    private Timestamp time;

    /** For ORMLite. */
    RoomReceipt() {
    }

    /** A receipt given now. */
    public RoomReceipt(final FlakeId roomID, final RoomMessageId messageID, final MessageDeliveryStatus status) {
        this(roomID, messageID, status, Timestamp.now());
    }

    public RoomReceipt(final FlakeId roomID, final RoomMessageId messageID, final MessageDeliveryStatus status,
                       final Timestamp time) {
        this.roomID = Preconditions.checkNotNull(roomID);
        this.messageID = Preconditions.checkNotNull(messageID);
        this.status = Preconditions.checkNotNull(status);
        this.time = time;
        this.id = roomID + "/" + messageID + "/" + status;
    }

    @Override
    public String getID() {
        return id;
    }

    public FlakeId getRoomID() {
        return roomID;
    }

    public RoomMessageId getMessageID() {
        return messageID;
    }

    public MessageDeliveryStatus getStatus() {
        return status;
    }

    public Timestamp getTime() {
        return time;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof RoomReceipt && id.equals(((RoomReceipt) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "RoomReceipt(" + id + ", time=" + time + ")";
    }
}
