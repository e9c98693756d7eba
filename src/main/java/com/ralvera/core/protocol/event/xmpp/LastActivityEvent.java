/*
 * Wraps a Smack last-activity packet as an event of type LastActivity; the packet is set at
 * construction and read through a generated getter.
 */
package com.ralvera.core.protocol.event.xmpp;

import com.ralvera.core.connection.Event;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jivesoftware.smackx.iqlast.packet.LastActivity;

@Getter
@RequiredArgsConstructor
public class LastActivityEvent implements Event {

    private final LastActivity lastActivity;

    @Override
    public Type getType() {
        return Type.LastActivity;
    }

}
