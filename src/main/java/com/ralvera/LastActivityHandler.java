/*
 * Handles last-activity events. Each packet is turned into an offline presence dated from its idle
 * time, then stored under the sender's bare JID in the shared presence table. The apply method
 * accepts only events of the LastActivity type, so onEvent receives only those payloads.
 */
package com.ralvera;

import com.ralvera.client.presence.InstancePresence;
import com.ralvera.core.connection.Event;

import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LastActivityHandler implements EventListener {
    private static final Logger LOG = LoggerFactory.getLogger(LastActivityHandler.class);
    private final PresenceConverter converter;
    private final PresenceTable presences;

    public LastActivityHandler(PresenceConverter converter, PresenceTable presences) {
        this.converter = converter;
        this.presences = presences;
    }

    @Override
    public final void onEvent(Object payload) {
        // The cast relies on apply having filtered the event. Any other payload type would throw
        // ClassCastException.
        LastActivity packet = ((LastActivityEvent) payload).getLastActivity();
        InstancePresence presence = PresenceConverter.fromLastActivity(packet);
        // Stored under the bare JID, so the resource part is kept only as the presence's instance
        // id.
        String from = JidUtils.bareJidOrNull(packet.getFrom());
        presences.storePresence(from, presence);
    }

    @Override
    public boolean apply(Object event) {
        return ((Event) event).getType() == Event.Type.LastActivity;
    }
}
