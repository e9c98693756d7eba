package com.ralvera.client.contact;

import com.ralvera.client.WiperClientContext;
import com.ralvera.client.account.AccountStorage;
import com.ralvera.client.presence.LastActivitySyncAdapter;

/**
 * Special {@link ContactsSyncAdapter} which also fetches recent "last activity"
 * from server after fetching contacts.
 */
public class ContactsAndLastActivitySyncAdapter extends ContactsSyncAdapter {
	
	private final LastActivitySyncAdapter lastActivitySyncAdapter;
	
	/**
	 * Both adapters share the same contact and account storages, so last activity fetched after a
	 * sync lands in the storages this adapter just filled.
	 */
	public ContactsAndLastActivitySyncAdapter(final WiperClientContext context, final ContactStorage contactStorage, final AccountStorage accountStorage) {
		super(context, contactStorage, accountStorage);
		lastActivitySyncAdapter = new LastActivitySyncAdapter(context, contactStorage, accountStorage);
	}
	
	/**
	 * Runs only after the contact list has been written to storage, so the activity sync sees the
	 * current contacts.
	 */
	@Override
	protected void onContactsSynced() {
		// sync recent activity
		lastActivitySyncAdapter.sync();
	}
	
}
