/*
 * Wraps a Smack roster packet as an event reported as RosterEvent; the packet is set once in the
 * constructor and exposed by a getter.
 */
package com.ralvera.core.protocol.event.xmpp;

import com.ralvera.core.connection.Event;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jivesoftware.smack.roster.packet.RosterPacket;

@Getter
@RequiredArgsConstructor
public class RosterPushEvent implements Event {

    private final RosterPacket packet;

    @Override
    public Type getType() {
        return Type.RosterEvent;
    }

}
