/*
 * Guava predicate that matches address book items against one fixed address string: an item passes
 * only when its optional bitcoin address is present and StringUtils2.matches it with that string.
 */
package com.ralvera;

import com.google.common.base.Predicate;

public final class AddressParser implements Predicate {
    private final String address;

    private AddressParser(String address) {
        this.address = address;
    }

    public static AddressParser create(String address) {
        return new AddressParser(address);
    }

    @Override
    public final boolean apply(Object input) {
        AddressBookItem item = (AddressBookItem) input;
        return item.getBitcoinAddress().isPresent()
            && StringUtils2.matches(item.getBitcoinAddress().get(), this.address);
    }
}
