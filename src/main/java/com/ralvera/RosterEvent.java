/*
 * Event wrapping a Smack roster packet and reporting the RosterEvent type; the packet is fixed at
 * construction.
 */
package com.ralvera;

import com.ralvera.core.connection.Event;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jivesoftware.smack.roster.packet.RosterPacket;

@Getter
@RequiredArgsConstructor
public final class RosterEvent implements Event {
    private final RosterPacket packet;

    @Override
    public Type getType() {
        return Type.RosterEvent;
    }
}
