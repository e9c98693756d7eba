/*
 * Reacts to account-removed events: apply filters incoming events by type, and onEvent undoes
 * local state tied to the removed account. When the account is the signed-in user's own, the
 * client is refreshed and its facade reset. Otherwise the account's chats, contact and cached
 * account entry are dropped.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.ralvera.core.connection.Event;
import com.ralvera.core.struct.TContactEJ;

public final class AccountRemovedHandler implements EventListener {
    private final WiperClient2 client;

    public AccountRemovedHandler(WiperClient2 client) {
        this.client = client;
    }

    @Override public final void onEvent(final Object event) {
        final AccountId account = ((AccountRemovedEvent) event).getKey();
        if (account.equals(client.getSession().getId())) {
            client.refresh();
            client.getFacade().reset();
        } else {
            final ChatManager chatManager = client.chatManager;
            // removeChat runs once with false and once with true; each chat returned has its
            // history loader cleared, and observers are notified once after both calls.
            final Chat2 chatWithout = chatManager.removeChat(account, false);

            if (chatWithout != null) {
                final Chat2 chat = chatWithout;
                chat.historyLoader.clear();
            }

            final Chat2 chatWith = chatManager.removeChat(account, true);
            if (chatWith != null) {
                final Chat2 chat = chatWith;
                chat.historyLoader.clear();
            }
            chatManager.notifyObservers();

            final ContactsRepository contacts = client.contactsRepository;
            // A missing contact maps to absent, so the delete request is only sent for an account
            // that is in the contact list, with the removed-handler applied to its result.
            final Optional<TContactEJ> mayBeTContact = Optional.fromNullable(contacts.contactList.get(account));

            if (mayBeTContact.isPresent()) {
                Futures.transform(contacts.contacts.deleteContact(mayBeTContact.get()), contacts.createRemovedHandler(account));
            } else {
                Futures.immediate(GeneralUtils.nullVoid);
            }

            // The cache entry is dropped on this branch whether or not a contact existed.
            client.accountManager.accountCache.removeValues(java.util.Collections.singleton(account), true);
        }
    }

    @Override
    public final boolean apply(final Object input) {
        final Event.Type eventType = ((Event) input).getType();
        return Event.Type.AccountRemoved == eventType;
    }
}
