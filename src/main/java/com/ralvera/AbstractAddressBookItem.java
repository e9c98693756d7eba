/*
 * Gives address book items shared defaults taken from the optional linked account: a bitcoin
 * address, an avatar id and a set of addresses. It also gives them an ordering that puts real
 * display names before empty or address-like ones, and compares real names without regard to case.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.ralvera.core.struct.TAccount;

import java.util.Set;

public abstract class AbstractAddressBookItem implements AddressBookItem {

    @Override
    public final Optional<String> getBitcoinAddress() {
        return OptionalUtils.flatMapOptional(getAccount(), TAccount.getBitcoinAddress);
    }

    @Override
    public final Optional<FlakeId> getAvatarId() {
        return OptionalUtils.flatMapOptional(getAccount(), TAccount.getAvatarID);
    }

    @Override
    public final Set<String> getAddresses() {
        // When an account is linked, its non-empty email, phone and Facebook id replace the local
        // identifiers entirely. The local emails and phones are used only when no account is
        // present.
        return getAccount()
                .transform(ACCOUNT_IDENTIFIERS_FUNCTION)
                .or(getLocalIdentifiers());
    }

    @Override
    public int compareTo(AddressBookItem other) {
        // Names that are empty or look like an address sort after real names
        String left = getDisplayName();
        boolean leftEmail = StringUtils2.isEmpty(left) || left.contains("@");
        String right = other.getDisplayName();
        boolean rightEmail = StringUtils2.isEmpty(right) || right.contains("@");
        if (leftEmail && !rightEmail) {
            return 1;
        } else if (!leftEmail && rightEmail) {
            return -1;
        } else {
            return left.compareToIgnoreCase(right);
        }
    }

}
