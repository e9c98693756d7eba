/*
 * account event built in code from a received account and its organization; its key comes from the
 * account id and its version stays null
 */
package com.ralvera;

import lombok.ToString;

@ToString(callSuper = true)
public final class UserAccountReceivedEvent extends AccountEvent {

    private final UserAccount userAccount;
    private final Organization userOrganization;

    public UserAccountReceivedEvent(UserAccount userAccount, Organization userOrganization) {
        // userAccount must be non-null, since its id is read before any field is set
        super(userAccount.getID());
        this.userAccount = userAccount;
        this.userOrganization = userOrganization;
    }

    @Override
    public Type getType() {
        return Type.UserAccountReceived;
    }

    public UserAccount getUserAccount() {
        return userAccount;
    }

    public Organization getUserOrganization() {
        return userOrganization;
    }

}
