/*
 * Asks the XMPP server for the last activity of every contact in one request. Each contact's JID
 * comes from the account storage by the contact's ID. The sync future only reports whether that
 * request completed; the replies themselves are not read here.
 */
package com.ralvera.client.presence;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.ralvera.client.WiperClientContext;
import com.ralvera.client.account.AccountStorage;
import com.ralvera.client.contact.ContactStorage;
import com.ralvera.core.AbstractSyncAdapter;
import com.ralvera.core.protocol.request.xmpp.GetLastActivityRequest;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.core.struct.TContactEJ;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;

public class LastActivitySyncAdapter extends AbstractSyncAdapter {

	private final WiperClientContext context;
	private final ContactStorage contacts;
	private final AccountStorage accountStorage;

	public LastActivitySyncAdapter(WiperClientContext context, ContactStorage contacts, 
			AccountStorage accountStorage) {	    
		super(context.getCallbackExecutor());
		this.context = context;
		this.contacts = Validate.notNull(contacts);
		this.accountStorage = Validate.notNull(accountStorage);
	}

	@Override
	protected ListenableFuture<Boolean> doSync() {
		// Returned at once; it is completed later from the request callback, after the list has
		// been built on the callback executor.
		final SettableFuture<Boolean> resultFuture = SettableFuture.create();
		
		getCallbackExecutor().execute(new Runnable() {			
			@Override
			public void run() {
				// Built on the callback executor, so contacts and account storage are read there
				// and not on the caller's thread. With no contacts the request is still sent, with
				// an empty list.
				List<String> jidList = new ArrayList<>(contacts.size());
				
				for (TContactEJ contactEJ : contacts) {
					jidList.add(accountStorage.get(contactEJ.getID()).getJID());
				}
				
				GetLastActivityRequest request = new GetLastActivityRequest(jidList);
				
				Futures.addCallback(context.getXmppConnection().executeRequest(request), 
						new FutureCallback<Void>() {							
							@Override
							public void onSuccess(Void result) {
								// The Void result carries no data; success only means the request
								// completed.
								resultFuture.set(true);								
							}							
							@Override
							public void onFailure(Throwable t) {
								resultFuture.setException(t);								
							}
						});
				
			}
		});
		
		return resultFuture;
	}
	
}
