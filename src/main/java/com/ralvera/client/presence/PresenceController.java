/*
 * Builds and wires the presence subsystem for one client and exposes its sync state. The
 * constructor makes a shared converter and storage, a sync adapter that sends our own presence,
 * and receivers for presence and last-activity events that fill the storage. Our presence starts
 * as Online with this client's resource ID and current time. The presence adapter is registered
 * for XMPP syncs, and the receivers join the event bus. When the XMPP state machine reaches
 * Disconnected, the contact presence storage is cleared on the callback executor. Sync state and
 * sync calls all delegate to the presence sync adapter.
 */
package com.ralvera.client.presence;

import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.WiperClientContext;
import com.ralvera.client.account.MyAccount;
import com.ralvera.client.presence.converters.PresenceConverter;
import com.ralvera.core.SyncState;
import com.ralvera.core.Syncable;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.connection.xmpp.XmppSlaveFSM;
import com.ralvera.UnixTime;

import org.apache.commons.lang3.Validate;
import org.squirrelframework.foundation.fsm.StateMachine;

public class PresenceController implements Syncable {

	private final InstancePresenceStorage presenceStorage = new InstancePresenceStorage(); 	
	private final WiperClientContext context;
	private final PresenceSyncAdapter presenceSyncAdapter;
	private final MyPresence myPresence;
	private final PresenceReceiver presenceReceiver;
	private final LastActivityReceiver lastActivityReceiver;

	public PresenceController(WiperClientContext context, MyAccount myAccount) {
		this.context = Validate.notNull(context);

		PresenceConverter presenceConverter = new PresenceConverter(context.getServerTimeSupplier());
		// The adapter and receiver need MyPresence before myPresence is assigned; this supplier
		// reads the field at call time, which works as long as nothing calls it before the
		// constructor assigns it.
		MyPresenceSupplier myPresenceSupplier = new MyPresenceSupplier();

		presenceSyncAdapter = new PresenceSyncAdapter(this.context, myPresenceSupplier, presenceConverter);
		// Depends on presenceSyncAdapter, which is assigned on the line above.
		myPresence = new MySynchronizedPresence(defaultPresence(this.context), presenceSyncAdapter);

		presenceReceiver = new PresenceReceiver(presenceConverter, presenceStorage, myAccount, myPresenceSupplier);
		lastActivityReceiver = new LastActivityReceiver(presenceConverter, presenceStorage); 

		// Registration happens only after every field the adapter and receivers use has been
		// assigned.
		this.context.getSyncManager().addSyncAdapter(SyncManager.ResourceType.Xmpp, presenceSyncAdapter);
		this.context.getEventBus().addListener(presenceReceiver);
		this.context.getEventBus().addListener(lastActivityReceiver);
		
		this.context.getConnectionController().getXmppSlaveFSM().addTransitionCompleteListener(new XmppDisconnectedListener());
	}

	private static InstancePresence defaultPresence(WiperClientContext context) {
		return InstancePresence.builder()
				.instanceId(context.getUserProfile().getResourceID())
				.mobile(context.isMobile())
				.type(InstancePresence.Type.Online)
				.timestamp(UnixTime.now())
				.build();
	}

	@Override
	public void addSyncStateListener(SyncState.Listener listener) {
		presenceSyncAdapter.addSyncStateListener(listener);
	}

	public MyPresence getMyPresence() {
		return myPresence;
	}

	public InstancePresenceStorage getPresenceStorage() {
		return presenceStorage;
	}

	@Override
	public SyncState getSyncState() {
		return presenceSyncAdapter.getSyncState();
	}

	@Override
	public void removeSyncStateListener(SyncState.Listener listener) {
		presenceSyncAdapter.removeSyncStateListener(listener);		
	}

	public ListenableFuture<Boolean> sync() {
		return presenceSyncAdapter.sync();
	}
	
	private class XmppDisconnectedListener 
	implements StateMachine.TransitionCompleteListener<XmppSlaveFSM, XmppSlaveFSM.State, XmppSlaveFSM.Event, Void> {
		@Override
		public void transitionComplete(StateMachine.TransitionCompleteEvent<XmppSlaveFSM, XmppSlaveFSM.State, XmppSlaveFSM.Event, Void> event) {
			// Other state transitions are ignored. Clearing runs on the callback executor, like
			// the storage updates from sync callbacks, and not on the state machine's thread.
			if (event.getTargetState().equals(XmppSlaveFSM.State.Disconnected)) {
				context.getCallbackExecutor().execute(new Runnable() {					
					@Override
					public void run() {
						presenceStorage.clear();
					}
				});
			}
		}
	}
	
	private class MyPresenceSupplier implements Supplier<MyPresence> {
		@Override
		public MyPresence get() {
			return myPresence;
		}
	}
}
