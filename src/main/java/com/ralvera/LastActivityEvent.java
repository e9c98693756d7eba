/*
 * Wraps a Smack LastActivity packet as an event of the last-activity type; the packet is stored as
 * given and read back through a Lombok getter.
 */
package com.ralvera;

import com.ralvera.core.connection.Event;

import lombok.Getter;

import org.jivesoftware.smackx.iqlast.packet.LastActivity;

@Getter
public final class LastActivityEvent implements Event {
    private final LastActivity lastActivity;

    public LastActivityEvent(LastActivity lastActivity) {
        this.lastActivity = lastActivity;
    }

    @Override
    public Type getType() {
        return Event.Type.LastActivity;
    }
}
