/*
 * Wraps a Smack presence packet like the presence event but reports the Subscription type, so
 * handlers can tell the two apart.
 */
package com.ralvera;

import com.ralvera.core.connection.Event;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jivesoftware.smack.packet.Presence;

@Getter
@RequiredArgsConstructor
public final class SubscriptionEvent implements Event {
    private final Presence presence;

    @Override
    public Type getType() {
        return Type.Subscription;
    }
}
