/*
 * Persists a read receipt that still has to be sent, as an ORMLite row in unsent_read_receipts.
 * opponent_id is the primary key, so there is one row per opponent account. A receipt is built
 * from a received chat message and is turned into a SendReadReceiptRequest by
 * convertToSendReadReceipt. When two receipts are merged, mergeUpdate keeps the one whose chat
 * history ID compares higher.
 */
package com.ralvera.client.chat;

import com.ralvera.Mergeable;
import com.ralvera.FlakeId;
import com.ralvera.AccountId;
import com.ralvera.core.db.persister.UAccountIDPersister;
import com.ralvera.core.db.persister.UFlakeIDPersister;
import com.ralvera.core.protocol.request.xmpp.SendReadReceiptRequest;
import com.ralvera.core.struct.TChatMessage;
import com.ralvera.utils.CodeStyle;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "unsent_read_receipts")
public class UnsentReadReceipt implements Mergeable<AccountId, UnsentReadReceipt> {
    
    private static final Logger log = LoggerFactory.getLogger(UnsentReadReceipt.class);
    
    @DatabaseField(columnName = "chat_history_id", persisterClass = UFlakeIDPersister.class)
    private FlakeId chatHistoryID;
    
    @DatabaseField(columnName = "xmpp_id")
    private String xmppID;
    
    @DatabaseField(columnName = "opponent_id", id = true, persisterClass = UAccountIDPersister.class)
    private AccountId opponentID;
    
    @DatabaseField(columnName = "to_jid")
    private String toJID;
    
    @DatabaseField(columnName = "is_whisper")
    private boolean whisper;
    
    /**
     * No-argument constructor that ORMLite uses to instantiate rows when reading the table.
     */
    private UnsentReadReceipt() {
        CodeStyle.noop();
    }
    
    /**
     * The opponent is the message's sender. Validate throws NullPointerException if the message
     * ID, XMPP ID or sender is missing, or if toJID is null. It throws IllegalArgumentException if
     * toJID is empty.
     */
    public UnsentReadReceipt(String toJID, TChatMessage message) {
        this.chatHistoryID  = Validate.notNull(message.getID());
        this.xmppID         = Validate.notNull(message.getXmppID());
        this.opponentID     = Validate.notNull(message.getFrom());
        this.toJID          = Validate.notEmpty(toJID);
        this.whisper        = message.isWhisper();
    }
    
    public static SendReadReceiptRequest convertToSendReadReceipt(final UnsentReadReceipt unsentReadReceipt) {
        // The request carries the stored JID, chat history ID, XMPP ID and whisper flag unchanged.
        return new SendReadReceiptRequest(unsentReadReceipt.getToJID(), unsentReadReceipt.getChatHistoryID(), unsentReadReceipt.getXmppID(), unsentReadReceipt.isWhisper());
    }

    @Override
    public UnsentReadReceipt mergeUpdate(UnsentReadReceipt other) {
        Validate.notNull(getChatHistoryID());
        
        // If this ID compares below or equal to other's, other replaces it; otherwise this stays.
        // Equal IDs therefore resolve to other.
        return getChatHistoryID().compareTo(other.getChatHistoryID()) <= 0 ? other : this;
    }

    @Override
    public AccountId getID() {
        return opponentID;
    }

    public FlakeId getChatHistoryID() {
        return chatHistoryID;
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
    
}
