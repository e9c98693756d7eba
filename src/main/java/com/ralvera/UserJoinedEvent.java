/*
 * event for a user who joined, holding one contact string that is split into email or phone. From
 * those fields it can build a placeholder TAccountFull marked fake and a TContactEJ with no
 * pending request or subscription
 */
package com.ralvera;

import com.ralvera.core.connection.Event;
import com.ralvera.core.struct.TAccount;
import com.ralvera.core.struct.TContactEJ;
import com.ralvera.core.struct.TAccountFull;

public final class UserJoinedEvent implements Event {

    private final AccountId accountID;
    private final String name;
    private final String email;
    private final String phone;

    public UserJoinedEvent(AccountId accountID, String name, String emailOrPhone) {
        this.accountID = accountID;
        this.name = name;

        this.email = getEmail(emailOrPhone);
        this.phone = getPhone(emailOrPhone);
    }

    private static String getEmail(String emailOrPhone) {
        return isEmail(emailOrPhone) ? emailOrPhone : "";
    }

    private static String getPhone(String emailOrPhone) {
        return isEmail(emailOrPhone) ? "" : emailOrPhone;
    }

    private static boolean isEmail(String emailOrPhone) {
        // 64 is the '@' character
        return StringUtils2.contains(emailOrPhone, 64);
    }

    @Override
    public Type getType() {
        return Type.UserJoined;
    }

    public TAccountFull createFakeAccount() {
        TAccountFull account = new TAccountFull();
        account.setID(accountID);
        account.setName(name);
        account.setEmail(email);
        account.setPhone(phone);
        account.setActive(false);
        account.setCreated(Timestamp.now());
        account.setJID(accountID + "@u1");
        account.setType(TAccount.Type.fake);
        account.setUpdated(account.getCreated());
        return account;
    }

    public TContactEJ createFakeContact() {
        TContactEJ contactEJ = new TContactEJ();
        contactEJ.setAsk(TContactEJ.Ask.none);
        contactEJ.setSubscription(TContactEJ.Subscription.none);
        contactEJ.setID(accountID);
        // now() is called twice, so lastEvent and lastUpdated may differ slightly
        contactEJ.setLastEvent(Timestamp.now());
        contactEJ.setLastUpdated(Timestamp.now());
        return contactEJ;
    }

    public AccountId getAccountID() {
        return accountID;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

}
