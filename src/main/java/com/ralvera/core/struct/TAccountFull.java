package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import com.ralvera.AccountId;
import com.ralvera.Timestamp;
import com.ralvera.Mergeable;

@DatabaseTable(tableName = "account") @Data @EqualsAndHashCode(callSuper=true)
@ToString(callSuper=true)
public class TAccountFull extends TAccount implements Mergeable<AccountId, TAccountFull> {
    @DatabaseField(columnName="email") @JsonProperty("email")
    private String email;
    
    @DatabaseField(columnName="phone") @JsonProperty("phone")
    private String phone;
    
    @DatabaseField(columnName="active")
    @JsonProperty("active")
    private Boolean active;
    
    @DatabaseField(columnName="facebook_id")
    @JsonProperty("facebook_id")
    private String facebookId;

    /**
     * The last login the server reports with the account (the legacy onboarding compares it with
     * the creation time); not stored. UserAccount keeps its own stored copy of the same property.
     */
    @JsonProperty("last_login")
    private Timestamp lastLogin;
    

    /**
     * A TAccountFull update produces a new TAccountFull copied from this, so the subtype survives.
     * Otherwise this object is changed in place and returned.
     */
    @Override
    public TAccountFull mergeUpdate(TAccountFull update) {
        TAccountFull target;
        
        if (update instanceof TAccountFull) {
            target = new TAccountFull();
            copyFieldsTo(this, target);
            mergeUpdatedFields(target, update);
        } else {
            target = this;
            mergeUpdatedFields(target, update);
        }
        
        return target;
    }
    
    
    @Override
    public <T extends TAccount> void mergeUpdatedFields(T target, TAccount update) {
        super.mergeUpdatedFields(target, update);
        
        if ((target instanceof TAccountFull) && (update instanceof TAccountFull)) {
            TAccountFull descTarget = (TAccountFull) target;
            TAccountFull descUpdate = (TAccountFull) update;
            
            // The old values come from this, not from target. In the copy branch both hold the
            // same values, so the result is the same.
            descTarget.setActive(Merge.maybeUpdated(getActive(), descUpdate.getActive()));
            descTarget.setEmail(Merge.maybeUpdated(getEmail(), descUpdate.getEmail()));
            descTarget.setPhone(Merge.maybeUpdated(getPhone(), descUpdate.getPhone()));
            descTarget.setFacebookId(Merge.maybeUpdated(getFacebookId(), descUpdate.getFacebookId()));
        }
    }

    
    /**
     * Shallow copy of the TAccount fields and this class's fields. The referenced objects are
     * shared, not cloned.
     */
    public static void copyFieldsTo(TAccountFull from, TAccountFull to) {
        TAccount.copyFieldsTo(from, to);
        to.setActive(from.getActive());
        to.setEmail(from.getEmail());
        to.setPhone(from.getPhone());
        to.setFacebookId(from.getFacebookId());
        to.setLastLogin(from.getLastLogin());
    }

    /** A new full account holding the TAccount fields of a plain account (account/select's). */
    public static TAccountFull create(TAccount rawAccount) {
        TAccountFull newAccount = new TAccountFull();
        TAccount.copyFieldsTo(rawAccount, newAccount);
        return newAccount;
    }
}
