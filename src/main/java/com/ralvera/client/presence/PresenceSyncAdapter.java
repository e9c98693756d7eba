/*
 * Sends this instance's presence to the XMPP server as a converted packet. sync reads the current
 * MyPresence through the supplier at call time, so it always sends the latest value. Its future
 * becomes true when the send request completes and fails when the request fails. sendNewPresence
 * can also send any given presence without storing it.
 */
package com.ralvera.client.presence;

import com.google.common.base.Functions;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.WiperClientContext;
import com.ralvera.client.presence.converters.PresenceConverter;
import com.ralvera.core.AbstractSyncAdapter;
import com.ralvera.core.protocol.request.xmpp.SendPresenceRequest;
import com.ralvera.utils.CodeStyle;

import org.apache.commons.lang3.Validate;

/**
 * Sends this instance's current presence. sync() is overridden to send directly and does not go
 * through doSync().
 */
public class PresenceSyncAdapter extends AbstractSyncAdapter {

	private final WiperClientContext context;
	private final Supplier<MyPresence> myPresenceSupplier;
	private final PresenceConverter presenceConverter;
	
	public PresenceSyncAdapter(WiperClientContext context, Supplier<MyPresence> myPresenceSupplier, PresenceConverter presenceConverter) {
		super(context.getCallbackExecutor());
		this.context = context;
		this.myPresenceSupplier = Validate.notNull(myPresenceSupplier);
		this.presenceConverter = Validate.notNull(presenceConverter);
	}

	@Override
	protected ListenableFuture<Boolean> doSync() {
		return (ListenableFuture) CodeStyle.stub();		
	}

	@Override
	public ListenableFuture<Boolean> sync() {
		// Resolves MyPresence on every call, so the supplier may be the lazy one wired up before
		// the presence object exists, as long as sync is not called earlier.
		return Futures.transform(sendNewPresence(myPresenceSupplier.get().get()), 
				Functions.constant(true));
	}

	public ListenableFuture<Void> sendNewPresence(InstancePresence presence) {
		// Sends the given presence as is; it does not update the stored MyPresence or notify its
		// observers.
		return context.getXmppConnection().executeRequest(new SendPresenceRequest(presenceConverter.toPacket(presence)));
	}
}
