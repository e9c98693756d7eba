/*
 * Tracks the signed-in user's own account and organization and republishes changes to its own
 * observers. The constructor takes the account ID from the user profile and listens for
 * UserAccountReceived events, which set both fields, merge the account into AccountStorage and
 * notify observers. It also observes the storage, so a stored UserAccount under that ID replaces
 * the held one. The getters and setters pass straight through to the held UserAccount.
 */
package com.ralvera.client.account;

import com.ralvera.Timestamp;
import com.ralvera.FlakeId;
import com.ralvera.AccountId;
import com.ralvera.client.WiperClientContext;
import com.ralvera.core.connection.Event;
import com.ralvera.core.connection.EventFilter;
import com.ralvera.core.connection.EventListener;
import com.ralvera.UserAccountReceivedEvent;
import com.ralvera.UserAccount;
import com.ralvera.Organization;
import com.ralvera.core.struct.TAccount;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.core.struct.TOrganization;
import com.ralvera.utils.observers.Observable;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import org.apache.commons.lang3.Validate;

public class MyAccount implements Observable<MyAccount> {

    /**
     * Must be set, by a UserAccountReceived event or by the storage observer finding a UserAccount
     * under the ID, before any account getter or setter is called, since they all dereference it.
     */
    private UserAccount account;
    /**
     * Set only by the UserAccountReceived listener; storage updates leave it unchanged.
     */
    private Organization organization;

    private final ObservableSupport<MyAccount> observableSupport = new ObservableSupport<MyAccount>(this);
    private final AccountStorage accountStorage;
    /**
     * Read from the user profile once; it locates this user's account in storage until the held
     * account supplies its own ID.
     */
    private final AccountId accountID;

    public MyAccount(final WiperClientContext clientContext, final AccountStorage accountStorage) {
        this.accountStorage = Validate.notNull(accountStorage);
        this.accountID = clientContext.getUserProfile().getAccountID();

        // Listen when personal info received
        clientContext.getEventBus().addListener(new EventListener() {
            @Override
            public void onEvent(final Event event) {
                // The cast relies on the filter below, which passes only UserAccountReceived
                // events.
                UserAccountReceivedEvent userAccountReceivedEvent = (UserAccountReceivedEvent) event;
                account = userAccountReceivedEvent.getUserAccount();
                organization = userAccountReceivedEvent.getUserOrganization();

                // Both fields are assigned before the storage merge and the notification, so
                // observers read the new account and organization.
                addOrUpdateToAccountStorage(account);
                notifyObservers();
            }
        }, new EventFilter() {
            @Override
            public boolean accepted(final Event event) {
                return event.getType() == Event.Type.UserAccountReceived;
            }
        });

        // Listen if new account data avaliable in storage
        this.accountStorage.addObserver(new AccountStorageObserver());
    }

    private void addOrUpdateToAccountStorage(final TAccountFull myAccount) {
        accountStorage.putUpdate(myAccount);
    }

    @Override
    public void addObserver(final Observer<? super MyAccount> observer) {
        observableSupport.addObserver(observer);
    }

    public Boolean getActive() {
        return account.getActive();
    }

    public FlakeId getAvatarID() {
        return account.getAvatarID();
    }

    public String getBitCoinAddress() {
        return account.getBitcoinAddress();
    }

    public Long getConfigID() {
        return account.getConfigID();
    }

    public Timestamp getCreated() {
        return account.getCreated();
    }

    public String getEmail() {
        return account.getEmail();
    }

    public Boolean getExplorer() {
        return account.getExplorer();
    }

    public String getFacebookId() {
        return account.getFacebookId();
    }

    public AccountId getID() {
        return account.getID();
    }

    public String getJID() {
        return account.getJID();
    }

    public Timestamp getLastLogin() {
        return account.getLastLogin();
    }

    public String getLocale() {
        return account.getLocale();
    }

    public String getName() {
        return account.getName();
    }

    /**
     * Null until the first UserAccountReceived event, even if the storage observer has already set
     * the account.
     */
    public Organization getOrganization() {
        return organization;
    }

    public Boolean getOrganizationAdmin() {
        return account.getOrganizationAdmin();
    }

    public FlakeId getOrganizationID() {
        return account.getOrganizationID();
    }

    public String getPhone() {
        return account.getPhone();
    }

    public String getPublicKey() {
        return account.getPublicKey();
    }

    public TAccount.Type getType() {
        return account.getType();
    }

    public Timestamp getUpdated() {
        return account.getUpdated();
    }

    /**
     * Both overloads merge into the held account and return whatever its mergeUpdate returns;
     * observers are not notified.
     */
    public TAccount mergeUpdate(final TAccount update) {
        return account.mergeUpdate(update);
    }

    public TAccountFull mergeUpdate(final TAccountFull update) {
        return account.mergeUpdate(update);
    }

    @Override
    public void notifyObservers() {
        observableSupport.notifyObservers();
    }

    @Override
    public int observersCount() {
        return observableSupport.observersCount();
    }

    @Override
    public void removeObserver(final Observer<? super MyAccount> observer) {
        observableSupport.removeObserver(observer);
    }

    @Override
    public void removeObservers() {
        observableSupport.removeObservers();
    }

    /**
     * Setters change only the held account object; none of them writes to AccountStorage or
     * notifies observers.
     */
    public void setActive(final Boolean active) {
        account.setActive(active);
    }

    public void setAvatarID(final FlakeId avatarID) {
        account.setAvatarID(avatarID);
    }

    public void setBitCoinAddress(final String bitCoinAddress) {
        account.setBitcoinAddress(bitCoinAddress);
    }

    public void setConfigID(final Long configID) {
        account.setConfigID(configID);
    }

    public void setCreated(final Timestamp created) {
        account.setCreated(created);
    }

    public void setEmail(final String email) {
        account.setEmail(email);
    }

    public void setExplorer(final Boolean explorer) {
        account.setExplorer(explorer);
    }

    public void setFacebookId(final String facebookId) {
        account.setFacebookId(facebookId);
    }

    public void setID(final AccountId ID) {
        account.setID(ID);
    }

    public void setJID(final String JID) {
        account.setJID(JID);
    }

    public void setLastLogin(final Timestamp lastLogin) {
        account.setLastLogin(lastLogin);
    }

    public void setLocale(final String locale) {
        account.setLocale(locale);
    }

    public void setName(final String name) {
        account.setName(name);
    }

    public void setOrganizationAdmin(final Boolean organizationAdmin) {
        account.setOrganizationAdmin(organizationAdmin);
    }

    public void setOrganizationID(final FlakeId organizationID) {
        account.setOrganizationID(organizationID);
    }

    public void setPhone(final String phone) {
        account.setPhone(phone);
    }

    public void setPublicKey(final String publicKey) {
        account.setPublicKey(publicKey);
    }

    public void setType(final TAccount.Type type) {
        account.setType(type);
    }

    public void setUpdated(final Timestamp updated) {
        account.setUpdated(updated);
    }

    private class AccountStorageObserver implements Observer<AccountStorage> {
        @Override
        public void handleUpdate(final AccountStorage updatedObject) {
            // Before any account is held, the profile's ID is used, and afterwards the held
            // account's own ID; if that yields null, the update is ignored.
            AccountId id = (account == null) ? accountID : account.getID();

            if (id != null) {
                TAccountFull myAccount = updatedObject.get(id);
                // A missing entry, or one that is not a UserAccount, leaves the held account and
                // observers untouched; a UserAccount replaces the held one and triggers
                // notification.
                if (myAccount instanceof UserAccount) {
                    account = (UserAccount) myAccount;
                    notifyObservers();
                }
            }
        }
    }
}
