/*
 * Holds the current user account and persists it to the account cache. Observers are notified when
 * it changes. The account is replaced in two ways: from user-account events received through the
 * client's event registry, and by AccountRefresher when the cache reports updates. The
 * organization falls back to a value read from the connection settings at construction.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.ralvera.core.connection.Event;
import com.ralvera.core.struct.TAccount;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;
import com.ralvera.utils.observers.Observer;
import com.ralvera.core.struct.TAccountFull;

public class UserAccountHolder implements Observable<UserAccountHolder> {
    private static final Logger LOG = LoggerFactory.getLogger(UserAccountHolder.class);

    public final void saveAccount2(final UserAccount account) {
        this.accountRepository.putAccount(account);
    }

    public final void setAvatar(final FlakeId avatarId) {
        // account is dereferenced directly here, so check hasAccount2 before calling this.
        account.setAvatarID(avatarId);
        saveAccount2(account);
    }

    public final boolean hasAccount2() {
        return account != null;
    }

    public final String getEmail() {
        // Yields "" when there is no account or the account has no email, never null.
        return OptionalUtils.flatMapOptional(
                Optional.fromNullable(account),
                new Function<UserAccount, Optional<String>>() {
                    @Override
                    public Optional<String> apply(@Nonnull UserAccount userAccount) {
                        return Optional.fromNullable(userAccount.getEmail());
                    }
                }
        ).or("");
    }

    public final Optional<Long> getSubscriptionPeriodID2() {
        // Absent when there is no account or it has no subscription period.
        return OptionalUtils.flatMapOptional(Optional.fromNullable(account), new Function<UserAccount, Optional<Long>>() {
            @Override
            public Optional<Long> apply(UserAccount userAccount) {
                return Optional.fromNullable(userAccount.getSubscriptionPeriodID());
            }
        });
    }

    @Override
    public boolean addObserver(final Observer<? super UserAccountHolder> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public boolean removeObserver(final Observer<? super UserAccountHolder> observer) {
        return observers.removeObserver(observer);
    }

    @Override
    public void notifyObservers() {
        observers.notifyObservers();
    }

    // The stored user ID takes precedence over the ID of the received account
    public final AccountId getOrganization() {
        // Returns null only when neither the fallback nor an account ID is available.
        return fallbackOrganization
                .or(Optional.fromNullable(account).transform(TAccount.getID))
                .orNull();
    }

    public UserAccountHolder(final WiperClientApi wiperClientApi, final AccountCache accountCache) {
        this.accountRepository = Preconditions.checkNotNull(accountCache);
        this.fallbackOrganization = wiperClientApi.getConnectionSettings().getAccountOptional();
        // The handler casts each filtered event to UserAccountReceivedEvent, stores both values,
        // saves the account, and only then notifies. Observers therefore see the account already
        // persisted.
        wiperClientApi.getEventListenerRegistry().addListener(Event.Type.UserAccountReceived.eventFilter(), new Observer<Event>() {
            @Override
            public void handleUpdate(Event o) {
                LOG.debug("Got user account event {}", o);

                UserAccountReceivedEvent userAccountReceivedEvent = (UserAccountReceivedEvent)o;
                UserAccountHolder.this.account = userAccountReceivedEvent.getUserAccount();
                UserAccountHolder.this.organization = userAccountReceivedEvent.getUserOrganization();

                UserAccountHolder.this.saveAccount2(account);
                UserAccountHolder.this.notifyObservers();
            }
        });
        // Cache updates can replace account with the cache's copy.
        accountRepository.addObserver(new AccountRefresher());
    }

    /**
     * Public and mutable. UserContactInfo reads it directly.
     */
    public UserAccount account;
    private Organization organization;

    private final ObservableValue<UserAccountHolder> observers = ObservableValue.of(this);
    private final AccountCache accountRepository;
    private final Optional<AccountId> fallbackOrganization;

    /**
     * The order here is the reverse of getOrganization: the current account's ID is tried first,
     * then the fallback.
     */
    final class AccountRefresher implements Observer<AccountCache> {
        @Override
        public void handleUpdate(final AccountCache accountCache) {
            Optional<AccountId> resolvedOrganization = Optional.fromNullable(account)
                    .transform(TAccount.getID)
                    .or(fallbackOrganization);

            if (resolvedOrganization.isPresent()) {
                TAccountFull accountFull = accountCache.getAccountByKey(resolvedOrganization.get());
                // Only a UserAccount entry replaces the account. A missing entry or other type
                // leaves it unchanged and sends no notification.
                if (accountFull instanceof UserAccount) {
                    account = (UserAccount) accountFull;
                    notifyObservers();
                }
            }
        }
    }
}
