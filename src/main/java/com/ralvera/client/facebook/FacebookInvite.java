/*
 * Row type for the facebook_invite table, recording when a Facebook ID was last invited. The ID is
 * the primary key, and lastInvite is stored through UDateTimePersister.
 */
package com.ralvera.client.facebook;

import com.ralvera.Timestamp;
import com.ralvera.core.db.persister.UDateTimePersister;
import com.ralvera.Identifiable;
import com.ralvera.utils.CodeStyle;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "facebook_invite")
public class FacebookInvite implements Identifiable<String> {

    @DatabaseField(columnName = "facebook_id", id = true)
    private String facebookID;

    @DatabaseField(columnName = "last_invite", persisterClass = UDateTimePersister.class)
    private Timestamp lastInvite;

    /**
     * The no-argument constructor lets ORMLite build a row before filling its fields.
     */
    public FacebookInvite(){
        CodeStyle.noop();
    }

    public FacebookInvite(String facebookID, Timestamp lastInvite) {
        this.facebookID = facebookID;
        this.lastInvite = lastInvite;
    }

    public String getID() {
        return facebookID;
    }

    public String getFacebookID() {
        return facebookID;
    }

    public Timestamp getLastInvite() {
        return lastInvite;
    }
}
