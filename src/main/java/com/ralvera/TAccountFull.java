package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.struct.TAccount;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@DatabaseTable(tableName = "account")
public class TAccountFull extends TAccount implements Mergeable<AccountId, TAccountFull>
{
    @Getter
    @Setter
    @JsonProperty("email")
    @DatabaseField(columnName = "email")
    private String email;

    @Getter
    @Setter
    @JsonProperty("phone")
    @DatabaseField(columnName = "phone")
    private String phone;

    @Getter
    @Setter
    @JsonProperty("active")
    @DatabaseField(columnName = "active")
    private Boolean active;

    @Getter
    @Setter
    @JsonProperty("facebook_id")
    @DatabaseField(columnName = "facebook_id")
    private String facebookId;

    /**
     * Copies the base fields first, then the four fields added here. Null values are copied as
     * well.
     */
    public static void copyFieldsTo(TAccountFull from, TAccountFull to)
    {
        TAccount.copyFieldsTo(from, to);
        to.setActive(from.getActive());
        to.setEmail(from.getEmail());
        to.setPhone(from.getPhone());
        to.setFacebookId(from.getFacebookId());
    }

    public static TAccountFull create(TAccount rawAccount)
    {
        TAccountFull newAccount = new TAccountFull();
        // The argument is declared as TAccount but passed where a TAccountFull is expected.
        copyFieldsTo(rawAccount, newAccount);
        return newAccount;
    }

    @Override
    public TAccountFull mergeUpdate(TAccountFull other)
    {
        // A UserAccount update gives a new UserAccount holding this account's fields merged with
        // the update. Any other update is merged into this object, which is changed and returned.
        TAccountFull updatedAccount = this;
        if (other instanceof UserAccount)
        {
            UserAccount account = new UserAccount();
            copyFieldsTo(this ,account);
            mergeUpdatedFields(account, other);
            updatedAccount = account;
        }
        else
        {
            mergeUpdatedFields(this, other);
        }
        return updatedAccount;
    }

    @Override
    protected <T extends TAccount> void mergeUpdatedFields(T myself, TAccount update)
    {
        super.mergeUpdatedFields(myself, update);

        // Values are read from this rather than from myself. In the UserAccount branch they are
        // equal because myself was just copied from this.
        if (myself instanceof TAccountFull && update instanceof TAccountFull)
        {
            final TAccountFull myOne = (TAccountFull) myself;
            final TAccountFull updateOne = (TAccountFull) update;

            // Null fields in the update keep their current values, so an update cannot clear a
            // field to null.
            myOne.setActive(MergeUtils.mergeValue(this.getActive(), updateOne.getActive()));
            myOne.setEmail(MergeUtils.mergeValue(this.getEmail(), updateOne.getEmail()));
            myOne.setPhone(MergeUtils.mergeValue(this.getPhone(), updateOne.getPhone()));
            myOne.setFacebookId(MergeUtils.mergeValue(this.getFacebookId(), updateOne.getFacebookId()));
        }
    }
}
