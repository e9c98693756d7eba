/*
 * Wraps a Smack presence packet as an event of type Presence; the packet is fixed at construction
 * and read through a generated getter.
 */
package com.ralvera.core.protocol.event.xmpp;

import com.ralvera.core.connection.Event;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jivesoftware.smack.packet.Presence;

@Getter
@RequiredArgsConstructor
public class PresenceEvent implements Event {

    private final Presence presence;

    @Override
    public Type getType() {
        return Type.Presence;
    }

}
