/*
 * Extends the full account type with per-user settings, last-login time, role flags, locale, email
 * confirmation and subscription period, each mapped to a user_account column through ORMLite and
 * to a snake_case JSON key through Jackson. Two static Guava functions read the email flag and the
 * last login for use over collections of accounts. copyFieldsTo and mergeUpdatedFields both handle
 * the parent's fields first and then the seven fields declared here, so a field added here has to
 * be added to both, and to toString.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;
import com.ralvera.core.db.persister.UDateTimePersister;
import com.ralvera.core.struct.TAccount;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import lombok.Data;
import lombok.EqualsAndHashCode;

import javax.annotation.Nonnull;
import com.google.common.base.Function;
import com.ralvera.core.struct.TAccountFull;

/**
 * Lombok supplies the getters and setters, equals and hashCode also take the parent's fields into
 * account, and a JSON property named roles is ignored.
 */
@Data
@DatabaseTable(tableName = "user_account")
@JsonIgnoreProperties({"roles"})
@EqualsAndHashCode(callSuper = true)
public class UserAccount extends TAccountFull {
    // Returns the boxed flag unchanged, so it yields null for an in-memory account whose flag was
    // never set.
    public static final Function<UserAccount, Boolean> isEmailConfirmed = new Function<UserAccount, Boolean>() {
        @Override
        public Boolean apply(@Nonnull UserAccount input) {
            return input.getEmailConfirmed();
        }
    };

    // Wraps the nullable timestamp, giving an absent Optional for an account with no recorded
    // login.
    public static final Function<UserAccount, Optional<Timestamp>> getLastLogin = new Function<UserAccount, Optional<Timestamp>>() {
        @Override
        public Optional<Timestamp> apply(@Nonnull UserAccount input) {
            return Optional.fromNullable(input.getLastLogin());
        }
    };

    @JsonProperty("config_id")
    @DatabaseField(columnName = "config_id")
    private Long configID;

    @JsonProperty("last_login")
    @DatabaseField(columnName = "last_login", persisterClass = UDateTimePersister.class, canBeNull = true)
    private Timestamp lastLogin;

    @JsonProperty("is_explorer")
    @DatabaseField(columnName = "is_explorer")
    private Boolean explorer;

    @JsonProperty("is_organization_admin")
    @DatabaseField(columnName = "is_organization_admin")
    private Boolean organizationAdmin;

    @JsonProperty("locale")
    @DatabaseField(columnName = "locale")
    private String locale;

    @JsonProperty("email_confirmed")
    @DatabaseField(columnName = "email_confirmed", defaultValue = "0")
    private Boolean emailConfirmed;

    @JsonProperty("current_subscription_period")
    @DatabaseField(columnName = "current_subscription_period", canBeNull = true)
    private Long subscriptionPeriodID;

    // Copies the parent's fields and then each field declared here onto the target, overwriting
    // its values even where the source holds null.
    public static void copyFieldsTo(UserAccount from, UserAccount to) {
        TAccountFull.copyFieldsTo(from, to); // Copy all super fields
        to.setConfigID(from.getConfigID());
        to.setLastLogin(from.getLastLogin());
        to.setExplorer(from.getExplorer());
        to.setOrganizationAdmin(from.getOrganizationAdmin());

        to.setLocale(from.getLocale());
        to.setEmailConfirmed(from.getEmailConfirmed());
        to.setSubscriptionPeriodID(from.getSubscriptionPeriodID());
    }

    @Override
    public UserAccount mergeUpdate(TAccountFull that) {
        mergeUpdatedFields(this, that);
        return this;
    }

    // The parent's fields are merged first, and the fields declared here only when both arguments
    // are UserAccount instances; otherwise they stay as they are. Current values are read from
    // this object rather than from thisAcc, so the merge combines thisAcc's own fields only when
    // thisAcc is this, as mergeUpdate passes it.
    @Override
    public <T extends TAccount> void mergeUpdatedFields(T thisAcc, TAccount thatAcc) {
        super.mergeUpdatedFields(thisAcc, thatAcc); // merge all super fields
        if (thisAcc instanceof UserAccount && thatAcc instanceof UserAccount) {
            UserAccount thisUA = (UserAccount)thisAcc;
            UserAccount thatUA = (UserAccount)thatAcc;
            // Each field passes the current value first and the incoming value second to
            // MergeUtils.mergeValue, which decides the result.
            thisUA.setConfigID(MergeUtils.mergeValue(getConfigID(), thatUA.getConfigID()));
            thisUA.setLastLogin(MergeUtils.mergeValue(getLastLogin(), thatUA.getLastLogin()));
            thisUA.setExplorer(MergeUtils.mergeValue(getExplorer(), thatUA.getExplorer()));
            thisUA.setOrganizationAdmin(MergeUtils.mergeValue(getOrganizationAdmin(), thatUA.getOrganizationAdmin()));

            thisUA.setLocale(MergeUtils.mergeValue(getLocale(), thatUA.getLocale()));
            thisUA.setEmailConfirmed(MergeUtils.mergeValue(getEmailConfirmed(), thatUA.getEmailConfirmed()));
            thisUA.setSubscriptionPeriodID(MergeUtils.mergeValue(getSubscriptionPeriodID(), thatUA.getSubscriptionPeriodID()));
        }
    }

    // Written by hand in place of the Lombok version, and includes the parent's description
    // through super.toString().
    @Override
    public String toString() {
        return "TUserAccount(super=" + super.toString() + ", configID=" + getConfigID() + ", lastLogin="
                + getLastLogin() + ", explorer=" + getExplorer() + ", organizationAdmin=" + getOrganizationAdmin()
                + ", locale=" + getLocale() + ", emailConfirmed=" + getEmailConfirmed() + ", subscriptionPeriodID="
                + getSubscriptionPeriodID() + ")";
    }
}
