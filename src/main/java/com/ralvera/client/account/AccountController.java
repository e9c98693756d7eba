/*
 * Wires the account layer to a client context. The constructor builds an AccountStorage over the
 * context cache and a MyAccount on top of it, then registers an AccountEventHandler behind an
 * AccountEventFilter on the event bus so that server account events reach the storage. Contact
 * lookups read the storage's identifier map, while queryExistence asks the server which contacts
 * have accounts and writes each returned account into that same storage.
 */
package com.ralvera.client.account;

import com.ralvera.UserIdentifier;
import com.ralvera.GeneralUtils;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.WiperClientContext;
import com.ralvera.client.addressbook.AddressBook;
import com.ralvera.core.connection.WiperApiException;
import com.ralvera.core.protocol.request.account.Exists;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.utils.CodeStyle;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountController {
    private static final Logger log = LoggerFactory.getLogger(AccountController.class);

    private final ContactToUserIdentifier contactToUserIdentifier = new ContactToUserIdentifier();
    private final ExistenceQueryConsumer existenceQueryConsumer = new ExistenceQueryConsumer();

    private final WiperClientContext context;
    private final AccountStorage accountStorage;
    private final MyAccount myAccount;

    /**
     * The storage is built first because both MyAccount and the handler are given it; an absent
     * address book means confirmed accounts are only stored.
     */
    public AccountController(final WiperClientContext context, final Optional<AddressBook> addressBook) {
        this.context = Validate.notNull(context);
        this.accountStorage = new AccountStorage(context.getCache());
        this.myAccount = new MyAccount(context, accountStorage);
        this.context.getEventBus().addListener(new AccountEventHandler(accountStorage, addressBook),
                new AccountEventFilter());
    }

    /**
     * Answers from locally stored accounts without any server call; see AccountStorage.find for
     * the shape of the result.
     */
    public Map<String, TAccountFull> localExistingUsers(final Set<String> contacts) {
        return accountStorage.find(contacts);
    }

    public ListenableFuture<Void> queryExistence(final List<Pair<String, String>> contacts) {
        ListenableFuture<Void> result;

        // Null or empty input completes at once and sends no request.
        if (contacts == null || contacts.isEmpty()) {
            result = Futures.immediateFuture(GeneralUtils.nullVoid);
        } else {
            // Guava's transform returns a lazy view, so each Pair, used as a Map.Entry of key and
            // name, is converted only when the list is read.
            List<UserIdentifier> identifierList = Lists.transform(contacts, contactToUserIdentifier);
            // The request carries the ISO code from the context supplier; on success the consumer
            // stores the accounts and the future completes with no value.
            result = Futures.transform(
                context.getWiperApiConnection().executeRequest(new Exists.Request(
                    identifierList, context.getIsoCodeSupplier().get())), existenceQueryConsumer);
        }

        return result;
    }

    public AccountStorage getAccountStorage() {
        return accountStorage;
    }

    public MyAccount getMyAccount() {
        return myAccount;
    }

    private class ExistenceQueryConsumer implements Function<Exists.Result, Void> {
        @Override
        public Void apply(final Exists.Result input) {
            // Each item's account is merged into storage under its own ID; an item whose
            // getAccount throws WiperApiException is skipped, and the remaining items are still
            // stored.
            for (Exists.Item item : input.getData()) {
                try {
                    TAccountFull account = item.getAccount();
                    accountStorage.putUpdate(account.getID(), account);
                } catch (WiperApiException e) {
                    CodeStyle.noop();
                }
            }

            return GeneralUtils.nullVoid;
        }
    }

    // Contact: Map.Entry[contactKey, contactName] -> UserIdentifier
    public static class ContactToUserIdentifier implements Function<Map.Entry<String, String>, UserIdentifier> {
        @Override
        public UserIdentifier apply(final Map.Entry<String, String> input) {
            return getUserIdentifier(input.getKey(), input.getValue());
        }

        private static UserIdentifier getUserIdentifier(final String id, final String name) {
            return isEmail(id) ? UserIdentifier.of(name, id, null) : UserIdentifier.of(name, null, id);
        }

        private static boolean isEmail(final String input) {
            return input.contains("@");
        }
    }
}
