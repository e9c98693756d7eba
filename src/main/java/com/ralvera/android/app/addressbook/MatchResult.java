/*
 * Pairs one contact detail with the account it matched, if any. Results from an Exists response
 * take the detail from the request identifier and may hold no account. A result built from an
 * address book record always holds the account it was given.
 */
package com.ralvera.android.app.addressbook;

import com.ralvera.UserIdentifier;
import com.ralvera.core.struct.TAccountFull;
import com.google.common.base.Optional;
import com.ralvera.core.protocol.request.account.Exists;
import com.ralvera.core.struct.TAddressBookRecord;

import java.util.Map;

public class MatchResult {
    private final String matchedContactDetail;
    private final Optional<TAccountFull> account;

    public static MatchResult of(TAddressBookRecord abRecord, TAccountFull account) { return new MatchResult(abRecord.getValue(), account); }

    /**
     * Takes the detail from the entry's key and the account option from its value.
     */
    public static MatchResult of(Map.Entry<UserIdentifier, Exists.Item> resultEntry) { return new MatchResult(resultEntry.getKey(), resultEntry.getValue()); }

    public static MatchResult of(UserIdentifier request,  Exists.Item result) { return new MatchResult(request, result); }

    public MatchResult(UserIdentifier request, Exists.Item result) {
        matchedContactDetail = request.getContact();

        account = result.getAccountOption();
    }

    private MatchResult(String matchedValue, TAccountFull account) {
        matchedContactDetail = matchedValue;
        // Optional.of rejects null, so this path requires a non-null account.
        this.account = Optional.of(account);
    }

    public Optional<TAccountFull> getAccount() { return account; }

    public String getMatchedContactDetail() { return matchedContactDetail; }
}
