/*
 * ORMLite entity for the wiped_chats table: one opponentWiped flag per chat, keyed by the
 * opponent's account ID, which also serves as its Identifiable ID.
 */
package com.ralvera;

import com.ralvera.core.db.persister.UAccountIDPersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.Getter;

@DatabaseTable(tableName = "wiped_chats")
public
class WipedChat implements Identifiable<AccountId> {
    @DatabaseField(columnName = "opponent_wiped")
    @Getter
    private boolean opponentWiped;

    /**
     * As the id column, it allows only one row per opponent.
     */
    @DatabaseField(id = true, columnName = "opponent_id", persisterClass = UAccountIDPersister.class)
    private AccountId opponentID;

    public WipedChat() {
        // Required by ORMLite
    }

    public WipedChat(AccountId opponentID, boolean opponentWiped) {
        this.opponentWiped = opponentWiped;
        this.opponentID = opponentID;
    }

    @Override
    public AccountId getID() {
        return opponentID;
    }
}
