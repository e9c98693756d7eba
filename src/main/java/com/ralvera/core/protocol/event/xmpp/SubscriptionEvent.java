/*
 * Wraps a Smack presence packet as an event of type Subscription, which tells it apart from
 * PresenceEvent even though both hold the same packet class.
 */
package com.ralvera.core.protocol.event.xmpp;

import com.ralvera.core.connection.Event;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jivesoftware.smack.packet.Presence;

@Getter
@RequiredArgsConstructor
public class SubscriptionEvent implements Event {

    private final Presence presence;

    @Override
    public Type getType() {
        return Type.Subscription;
    }

}
