/*
 * Sends one presence stanza from the connected user and does not wait for a reply.
 */
package com.ralvera;

import lombok.Getter;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.slf4j.Logger;

@SuppressWarnings("WeakerAccess")
@Getter
public final class SendPresence extends SingleStanzaRequest {
    private static final Logger log = Loggers.getLogger("XMPP PRESENCE", Markers.xmpp);

    private final Presence presence;

    public SendPresence(Presence presence) {
        this.presence = presence;
    }

    @Override
    protected Stanza getStanza(XMPPConnection connection) {
        log.warn("Sending Presence from: {}, type: {}", connection.getUser( ), presence.getType());
        // Overwrites any sender already set on the caller's presence object each time the request
        // runs, after the warn-level log line above.
        presence.setFrom(connection.getUser( ));
        return presence;
    }

}
