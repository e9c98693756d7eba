/*
 * Event wrapping a Smack presence packet and reporting the Presence type; the packet is fixed at
 * construction.
 */
package com.ralvera;

import com.ralvera.core.connection.Event;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jivesoftware.smack.packet.Presence;

@Getter
@RequiredArgsConstructor
public final class PresenceEvent implements Event {
    private final Presence presence;

    @Override
    public Type getType() {
        return Type.Presence;
    }
}
