/*
 * Refreshes this account's custom status from the server's last-activity record for the account,
 * then makes sure the current presence gets sent. doSync issues the request and returns a settable
 * future that the callback completes on the callback executor. A successful reply copies its
 * status message into the shared MyPresence. An XMPP error reply is treated as "nothing to
 * restore": the current presence is sent unchanged and the sync still succeeds. Any other failure
 * fails the sync. A separate PresenceSyncAdapter is built from the same collaborators and exposed
 * for callers.
 */
package com.ralvera.client.presence;

import com.google.common.base.Supplier;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.ralvera.client.WiperClientContext;
import com.ralvera.client.presence.converters.PresenceConverter;
import com.ralvera.core.AbstractSyncAdapter;
import com.ralvera.core.protocol.request.xmpp.GetMyLastActivityRequest;

import org.apache.commons.lang3.Validate;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomStatusAndPresenceSyncAdapter extends AbstractSyncAdapter {

	private static final Logger log = LoggerFactory.getLogger(CustomStatusAndPresenceSyncAdapter.class);
	
	private final WiperClientContext context;
	private final Supplier<MyPresence> myPresenceSupplier;
	private final PresenceConverter presenceConverter;
	private final PresenceSyncAdapter presenceSyncAdapter;

	public CustomStatusAndPresenceSyncAdapter(WiperClientContext context, Supplier<MyPresence> myPresenceSupplier,
			PresenceConverter presenceConverter) {
		super(Validate.notNull(context).getCallbackExecutor());
		this.context = context;
		this.myPresenceSupplier = Validate.notNull(myPresenceSupplier);
		this.presenceConverter = Validate.notNull(presenceConverter);
		this.presenceSyncAdapter = new PresenceSyncAdapter(this.context, this.myPresenceSupplier, this.presenceConverter);
	}

	@Override
	protected ListenableFuture<Boolean> doSync() {		
		LastActivityRequestCallback lastActivityRequestCallback = new LastActivityRequestCallback();		
		
		// The callback runs on the callback executor, so presence updates happen on that executor
		// and not on the connection's thread.
		Futures.addCallback(context.getXmppConnection().executeRequest(GetMyLastActivityRequest.INSTANCE), 
				lastActivityRequestCallback, getCallbackExecutor());
		
		return lastActivityRequestCallback.done;
	}
	
	private class LastActivityRequestCallback implements FutureCallback<LastActivity> {
		/**
		 * Completed exactly once by onSuccess or onFailure; doSync hands this future to the caller
		 * before the request finishes.
		 */
		private final SettableFuture<Boolean> done = SettableFuture.create();
		
		@Override
		public void onSuccess(LastActivity result) {
			updatePresenceWithLastActivity(result);
			done.set(true);
		}

		@Override
		public void onFailure(Throwable t) {
			// A server error reply still counts as a completed sync, with the current presence
			// pushed as is. Only other exceptions, such as connection failures, propagate.
			if (t instanceof XMPPException.XMPPErrorException) {
				XMPPError error = ((XMPPException.XMPPErrorException)t).getXMPPError(); 
				log.debug("Got XMPP error: {}", error);
				myPresenceSupplier.get().syncWithServer();
				done.set(true);
			} else {
				done.setException(t);
			}
		}		
	}
	
	private void updatePresenceWithLastActivity(LastActivity input) {
		MyPresence myPresence = myPresenceSupplier.get();
		InstancePresence newPresence = myPresence.get().withCustomStatus(input.getStatusMessage());
		
		// set already syncs when the status changed. When it returns false (same presence), the
		// explicit sync ensures the presence is sent exactly once either way.
		if (! myPresence.set(newPresence)) {
			myPresence.syncWithServer();
		}
	}

	public PresenceSyncAdapter getPresenceSyncAdapter() {
		return presenceSyncAdapter;
	}
}
