/*
 * Turns incoming last-activity events into instance presences and stores them under the sender's
 * bare JID. It reads the event bus through the filter, converts with the shared PresenceConverter,
 * and writes into the same storage that live presence updates use.
 */
package com.ralvera.client.presence;

import com.ralvera.client.presence.converters.PresenceConverter;
import com.ralvera.core.connection.Event;
import com.ralvera.core.connection.FilteredEventListener;
import com.ralvera.core.protocol.event.xmpp.LastActivityEvent;

import org.jxmpp.util.XmppStringUtils;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LastActivityReceiver implements FilteredEventListener {

	private static final Logger log = LoggerFactory.getLogger(LastActivityReceiver.class);
	
	private final PresenceConverter converter;
	private final InstancePresenceStorage presenceStorage; 	

    @Override
    public boolean accepted(Event event) {
        // Only LastActivity events reach onEvent, which is why the cast there cannot fail for
        // events delivered through this filter.
        return event.getType() == Event.Type.LastActivity;
    }

    @Override
    public void onEvent(Event event) {
        LastActivity lastActivity = ((LastActivityEvent)event).getLastActivity();
        InstancePresence presence = converter.fromPacket(lastActivity);

        // Strips the resource from the sender address, e.g. "user@host/phone" becomes "user@host",
        // so all instances of one contact share a storage entry.
        String bareJID = XmppStringUtils.parseBareJid(lastActivity.getFrom());

        presenceStorage.put(bareJID, presence);
    }
    
    public LastActivityReceiver(PresenceConverter converter, InstancePresenceStorage presenceStorage) {
    	this.converter = converter;
    	this.presenceStorage = presenceStorage;
	}
}
