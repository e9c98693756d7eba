/*
 * Applies account events from the server to the AccountCache. apply picks out the three account
 * event types, and onEvent casts each one to its event class and stores its account. An added or
 * confirmed account goes in through putAccount without merging, while an updated one is merged
 * under the event's key. For a confirmed account, the contact resolver, when present, is updated
 * after the account is stored.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.ralvera.core.connection.Event;
import com.ralvera.core.connection.Event.Type;

import java.util.Set;

/**
 * Listens for account changes from server
 */
public final class AccountEventHandler implements EventListener {
	private static final Set<Type> ACCOUNT_EVENT_TYPES = ImmutableSet.of(
		Type.AccountAdded, Type.AccountUpdated, Type.AccountConfirmed
	);

	private final WiperClientApi api;
	private final AccountCache accountCache;
	private final Optional<com.ralvera.ContactResolver> contactResolver;

	public AccountEventHandler(WiperClientApi api, AccountCache cache, Optional<com.ralvera.ContactResolver> contactResolver) {
		this.api = api;
		this.accountCache = cache;
		this.contactResolver = contactResolver;
	}

	private void store(final UserAccount account) {
		accountCache.putAccount(account);
	}

	@Override public final boolean apply(Object input) {
		final Event event = (Event) input;
		final Type type = event.getType();
		// True only for the types in ACCOUNT_EVENT_TYPES; onEvent throws IllegalArgumentException
		// for any other type.
		return ACCOUNT_EVENT_TYPES.contains(type);
	}

	@Override public final void onEvent(Object input) {
		final Event event = (Event) input;
		final Type type = event.getType();

		switch (type) {
		case AccountAdded: {
			final AccountAddedEvent added = (AccountAddedEvent) event;
			store(added.getAccount());
			break;
		}
		case AccountUpdated: {
			final AccountUpdatedEvent updated = (AccountUpdatedEvent) event;
			accountCache.putAccount(updated.getKey(), updated.getAccount());
			break;
		}
		case AccountConfirmed: {
			final AccountConfirmedEvent confirmed = (AccountConfirmedEvent) event;
			store(confirmed.getAccount());

			// Without a resolver the confirmed account is still cached, and only the address book
			// record is left as it is.
			if(contactResolver.isPresent()) {
				contactResolver.get().updateContact(confirmed.getAddressBookRecord(), confirmed.getAccount());
			}
			break;
		}
		default: throw new IllegalArgumentException("Don't know how to handle event " + event.getType());
		}

	}
}
