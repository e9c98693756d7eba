package com.ralvera;

import com.google.common.base.Optional;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.core.struct.TAccount;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;
import com.ralvera.core.struct.TAccountFull;

/**
 * Extra utilities for accounts, specific to Android platform
 */
public final class AccountNames {

    private AccountNames() {
        throw Exceptions.unsupported("STUB!");
    }

    private static final Logger log = LoggerFactory.getLogger(AccountNames.class);

    /**
     * Falls back to the account's own name when no profile is found or the profile's display name
     * is empty, then to its username (an account signed up without a name).
     */
    public static String displayName(TAccount account) {
        return NameFormatter.format(OptionalUtils.filterOptional(findProfile(account)
            .transform(AddressBookItem.DISPLAY_NAME_GETTER), PredicateFactories.nonEmptyString)
            .or(Optional.fromNullable(account.getName()).or(account.getUsername()).or("")));
    }

    /**
     * Only AccountFull accounts are looked up; any other type yields absent before the address
     * book is consulted.
     */
    public static Optional<AddressBookItem> findProfile(TAccount account) {
        return OptionalUtils
            .flatten(OptionalUtils.ofType(account, TAccountFull.class).transform(wiperComponent.byAccount));
    }

    public static final Function<TAccount, String> accountNameFunction = new Function<TAccount, String>() {
        @Override
        public String apply(@Nonnull TAccount account) {
            return displayName(account);
        }
    };

    /**
     * Read once at class load, so the application instance must exist before this class is first
     * used.
     */
    private static final AddressBook wiperComponent = WiperApplication.getInstance().addressBook;
}
