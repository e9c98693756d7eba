/*
 * Contract for an address book that syncs and can be observed, keyed by user login: it resolves
 * display names and full accounts, accepts a joined user's record with its inviter, and refreshes
 * users by ID asynchronously.
 */
package com.ralvera.client.addressbook;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.core.Syncable;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.core.struct.TAddressBookRecord;
import com.ralvera.utils.observers.Observable;

import java.util.Set;

public interface AddressBook extends Syncable, Observable<AddressBook>
{
	public Optional<String> getName(String userLogin);
	
	public TAccountFull getAccount(String userLogin);
	
	public void onUserJoined(TAddressBookRecord syncRecord, TAccountFull inviter);
	
	ListenableFuture<Void> updateExistingUsers(Set<String> userIDs);
}
