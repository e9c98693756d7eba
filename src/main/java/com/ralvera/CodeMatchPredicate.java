/*
 * Predicate that accepts a Contact when StringUtils2.matches its bitcoin address against the
 * stored code; any input that is not a Contact throws ClassCastException.
 */
package com.ralvera;

import com.google.common.base.Predicate;

public final class CodeMatchPredicate implements Predicate {
    private final String code;

    public CodeMatchPredicate(String code) {
        this.code = code;
    }

    @Override
    public final boolean apply(Object input) {
        Contact contact = (Contact) input;
        return StringUtils2.matches((CharSequence) contact.getBitcoinAddress(), (CharSequence) this.code);
    }
}
