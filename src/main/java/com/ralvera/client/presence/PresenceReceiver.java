/*
 * Handles incoming XMPP presence packets by storing each one as an instance presence under the
 * sender's bare JID. When a packet comes from another instance of our own account, its custom
 * status is copied into this instance's presence. That copy goes through MyPresence.set, so it is
 * sent to the server only if it changes something.
 */
package com.ralvera.client.presence;

import com.google.common.base.Supplier;
import com.google.common.collect.Sets;
import com.ralvera.client.account.MyAccount;
import com.ralvera.client.presence.converters.PresenceConverter;
import com.ralvera.core.connection.Event;
import com.ralvera.core.connection.FilteredEventListener;
import com.ralvera.core.protocol.event.xmpp.PresenceEvent;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.packet.Presence;

class PresenceReceiver implements FilteredEventListener {

    /**
     * Presences of these types never change our custom status. For example, another device going
     * offline leaves this instance's status as it is.
     */
    private final Set<InstancePresence.Type> ignoredCustomStatusType = 
            Sets.newHashSet(InstancePresence.Type.Offline, InstancePresence.Type.Unknown);

	private final PresenceConverter converter;
	private final InstancePresenceStorage presenceStorage; 
	private final MyAccount myAccount;
	private final Supplier<MyPresence> myPresenceSupplier;

	public PresenceReceiver(PresenceConverter converter, InstancePresenceStorage presenceStorage,
			MyAccount myAccount, Supplier<MyPresence> myPresenceSupplier) {
		this.converter = converter;
		this.presenceStorage = presenceStorage;
		this.myAccount = myAccount;
		this.myPresenceSupplier = myPresenceSupplier;
	}

	@Override
    public boolean accepted(Event event) {
        return event.getType().equals(Event.Type.Presence);
    }

    @Override
    public void onEvent(Event event) {
        Presence presence = ((PresenceEvent)event).getPresence();

        InstancePresence instancePresence = converter.fromPacket(presence);

        String bareJID = parseBareAddress(presence.getFrom());
        
        onIncomingPresence(bareJID, instancePresence);
    }
    
    protected void onIncomingPresence(String bareJID, InstancePresence instancePresence) {
		if (presenceStorage != null) {
			presenceStorage.put(bareJID, instancePresence);
		}

		// Compares bare JIDs, so any resource of our own account counts as "my presence".
		boolean isMyPresence = StringUtils.equals(myAccount.getJID(), bareJID);
		
		if (isMyPresence && !ignoredCustomStatusType.contains(instancePresence.getType())) {
			MyPresence myPresence = myPresenceSupplier.get();
			InstancePresence thisInstancePresence = myPresence.get();

			// Skips packets whose instanceId equals ours, so an echo of this instance's own
			// presence never feeds back into set. For example, if our other device sets the status
			// "busy", this instance adopts "busy", and set sends it only when it differs from the
			// current value.
			if (!StringUtils.equals(thisInstancePresence.instanceId, instancePresence.instanceId)) {
				myPresence.set(thisInstancePresence.withCustomStatus(
						instancePresence.customStatus));
			}
		}
    }

    private static String parseBareAddress(String address) {
        // Drops the resource part so that all instances of one account share a storage key.
        return com.ralvera.JidUtils.bareJid(address);
    }
}
