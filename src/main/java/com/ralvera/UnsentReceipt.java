/*
 * ORMLite entity for one delivery receipt waiting to be resent. It records the message's history
 * id, XMPP id, recipient JID, whisper flag and a status of received or read. convertToSendReceipt
 * turns a row into the request type for its status, and mergeUpdate picks which of two rows is
 * kept.
 */
package com.ralvera;

import static com.ralvera.Preconditions.checkArgument;
import static com.ralvera.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableSet;
import com.ralvera.core.db.persister.UFlakeIDPersister;
import com.ralvera.core.struct.MessageDeliveryStatus;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache entity that keeps 'received' or 'read' receipt status to retry sending it. 
 */
@DatabaseTable(tableName = "unsent_receipts")
public class UnsentReceipt implements Mergeable<String, UnsentReceipt> {
    private static final Logger log = LoggerFactory.getLogger(UnsentReceipt.class);

    /**
     * The constructor rejects any other status through checkArgument, so convertToSendReceipt's
     * default branch is reached only by instances not built through the public constructor.
     */
    private static final ImmutableSet<MessageDeliveryStatus> acceptedStatuses = ImmutableSet.of(
            MessageDeliveryStatus.received, MessageDeliveryStatus.read);

    /**
     * Primary key built by getId from the message's sender, a slash and the status name, so each
     * sender has at most one row per status.
     */
    @DatabaseField(columnName = "id", id = true)
    private String ID;
    
    @DatabaseField(columnName = "chat_history_id", persisterClass = UFlakeIDPersister.class)
    private FlakeId  chatHistoryID;
    
    @DatabaseField(columnName = "xmpp_id")
    private String   xmppID;
    
    @DatabaseField(columnName = "to_jid")
    private String   toJID;

    @DatabaseField(columnName = "is_whisper")
    private boolean  whisper;

    @DatabaseField(columnName = "status", dataType = DataType.ENUM_STRING)
    private MessageDeliveryStatus status;
    
    /**
     * No-argument constructor for ORMLite, which creates instances reflectively when it reads
     * rows.
     */
    @SuppressWarnings("unused")
    private UnsentReceipt() {}

    public UnsentReceipt(String to, ChatMessage message) {
        this.chatHistoryID = checkNotNull(message.getID());
        this.xmppID = checkNotNull(message.getXmppID());
        this.toJID = checkNotNull(to);
        this.whisper = message.isWhisper();
        
        checkArgument(acceptedStatuses.contains(message.getStatus()));
        this.status = message.getStatus();

        // Computed last, after the status check, so an invalid status fails before any id is
        // built.
        this.ID = getId(message);
    }
    
    public static SendReceiptRequest convertToSendReceipt(UnsentReceipt input) {
        final SendReceiptRequest result;

        // received and read map to two different request classes that take the same arguments.
        switch (input.getStatus()) {
            case received:
                result = new XmppIdReceiptRequest(input.getToJID(), input.getChatHistoryID(), input.getXmppID(), input.isWhisper());
                break;
            case read:
                result = new XmppIdReceiptRequestAlt(input.getToJID(), input.getChatHistoryID(), input.getXmppID(), input.isWhisper());
                break;
            default:
                throw new IllegalArgumentException("Unable to convert receipt with status " + input.getStatus());
        }
        
        return result;
    }
    
    private static String getId(ChatMessage message) {
        checkNotNull(message.getFrom());
        checkNotNull(message.getStatus());
        
        // For a sender whose toString is A and a status of read, the id is A/read.
        return message.getFrom().toString() + "/" + message.getStatus().name();
    }
    
    public FlakeId getChatHistoryID() {
        return chatHistoryID;
    }
    
    @Override
    public String getID() {
        return ID;
    }

    public MessageDeliveryStatus getStatus() {
        return status;
    }

    public String getToJID() {
        return toJID;
    }

    public String getXmppID() {
        return xmppID;
    }
    
    public boolean isWhisper() {
        return whisper;
    }

    @Override
    public UnsentReceipt mergeUpdate(UnsentReceipt newer) {
        checkNotNull(getChatHistoryID());
        // Keeps newer when compareWith on this row's history id returns zero or less, and keeps
        // this row when the result is positive; only this row's id is checked for null.
        return getChatHistoryID().compareWith(newer.getChatHistoryID()) <= 0 ? newer : this;
    }
}
