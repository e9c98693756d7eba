/*
 * Offline becomes an unavailable packet and every other type, Unknown included, becomes available,
 * leaving the finer detail to the mode.
 */
package com.ralvera.client.presence.converters;

import com.ralvera.client.presence.InstancePresence;

import org.jivesoftware.smack.packet.Presence.Type;

public class PresenceTypeConverter {

    // Public Interface ============================================================================

    public Type toPresenceType(InstancePresence presence) {
        return presence.getType().equals(InstancePresence.Type.Offline) ?
                Type.unavailable : Type.available;
    }

}
