package com.ralvera;

import com.ralvera.client.contact.status.ConversationStatus;

/**
 * Supplies the future of a status operation for one contact, reusing a running one through
 * getOrStart.
 */
public final class ContactStatusOperationSupplier extends ValueSupplier
{
	final ContactStatusSyncAdapter val$adapter;
	final AccountId val$contact;
	final ConversationStatus val$status;

	public ContactStatusOperationSupplier(final ContactStatusSyncAdapter adapter, final AccountId contact, final ConversationStatus status)
	{
		this.val$adapter = adapter;
		this.val$contact = contact;
		this.val$status = status;
	}

	@Override
	public final Object compute()
	{
		// The contact reference is stored as its numeric id.
		return this.val$adapter.syncHandler.getOrStart(new ContactStatusOperation(
				this.val$contact.toLong(),
				val$status
		));
	}
}
