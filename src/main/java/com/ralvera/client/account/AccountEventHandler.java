/*
 * Applies account events from the event bus to AccountStorage. Added and confirmed accounts are
 * put whole, updates are merged under the event's key, and removals are accepted but change
 * nothing. A confirmation also tells the address book, when one was given, that the user behind
 * its record joined.
 */
package com.ralvera.client.account;

import com.ralvera.core.struct.TAccountFull;
import com.google.common.base.Optional;
import com.ralvera.client.addressbook.AddressBook;
import com.ralvera.core.connection.Event;
import com.ralvera.core.connection.EventListener;
import com.ralvera.AccountAddedEvent;
import com.ralvera.AccountConfirmedEvent;
import com.ralvera.AccountUpdatedEvent;

public class AccountEventHandler implements EventListener {
    private final AccountStorage accountStorage;
    private final Optional<AddressBook> addressBook;

    @Override
    public void onEvent(final Event event) {
        // Each cast assumes the event's class matches its type; the default branch is reached only
        // by types outside the four that AccountEventFilter passes.
        switch (event.getType()) {
            case AccountAdded:
                accountAdded((AccountAddedEvent) event);
                break;
            case AccountUpdated:
                accountUpdated((AccountUpdatedEvent) event);
                break;
            case AccountConfirmed:
                accountConfirmed((AccountConfirmedEvent) event);
                break;
            case AccountRemoved:
                break;
            default:
                throw new IllegalArgumentException("Don't know how to handle event " + event.getType());
        }
    }

    private void accountAdded(final AccountAddedEvent event) {
        addAccount(event.getAccount());
    }

    private void accountConfirmed(final AccountConfirmedEvent event) {
        addAccount(event.getAccount());

        if (addressBook.isPresent()) {
            addressBook.get().onUserJoined(event.getAddressBookRecord(), event.getAccount());
        }
    }

    private void accountUpdated(final AccountUpdatedEvent event) {
        // Uses the key-taking putUpdate so that an update lacking an ID is still filed under the
        // event's key.
        accountStorage.putUpdate(event.getKey(), event.getAccount());
    }

    private void addAccount(final TAccountFull account) {
        accountStorage.put(account);
    }

    public AccountEventHandler(final AccountStorage accountStorage, final Optional<AddressBook> addressBook) {
        this.accountStorage = accountStorage;
        this.addressBook = addressBook;
    }
}
