/*
 * ValueSupplier whose compute wraps the contact's numeric id and the status in a
 * ContactStatusOperation, passes it to the adapter's syncHandler through getOrStart and returns
 * that call's result.
 */
package com.ralvera;

import com.ralvera.client.contact.status.ConversationStatus;

public final class ContactStatusOperationSupplier extends ValueSupplier
{
	final ContactStatusSyncAdapter adapter;
	final AccountId contact;
	final ConversationStatus status;

	public ContactStatusOperationSupplier(final ContactStatusSyncAdapter adapter, final AccountId contact, final ConversationStatus status)
	{
		this.adapter = adapter;
		this.contact = contact;
		this.status = status;
	}

	@Override
	public final Object compute()
	{
		return this.adapter.syncHandler.getOrStart(new ContactStatusOperation(
				this.contact.toLong(),
				status
		));
	}
}
