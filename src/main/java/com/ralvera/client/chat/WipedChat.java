/*
 * Records a wiped chat as an ORMLite row in wiped_chats, one row per opponent account since
 * opponent_id is the primary key, with the boolean opponentWiped flag fixed at construction.
 */
package com.ralvera.client.chat;

import com.ralvera.AccountId;
import com.ralvera.core.db.persister.UAccountIDPersister;
import com.ralvera.Identifiable;
import com.ralvera.utils.CodeStyle;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "wiped_chats")
public class WipedChat implements Identifiable<AccountId> {

    @DatabaseField(columnName = "opponent_wiped")
    private boolean opponentWiped;
    
    @DatabaseField(columnName = "opponent_id", id = true, persisterClass = UAccountIDPersister.class)
    private AccountId opponentID;

    public WipedChat(AccountId account, boolean opponentWiped) {
        this.opponentWiped = opponentWiped;
        this.opponentID = account;
    }
    
    /**
     * Public no-argument constructor for ORMLite when loading rows; ORMLite fills the fields after
     * it runs.
     */
    public WipedChat() {
        CodeStyle.noop();
    }
    
    @Override
    public AccountId getID() {
        return opponentID;
    }
    
    public boolean isOpponentWiped() {
        return opponentWiped;
    }

}
