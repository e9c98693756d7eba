package com.ralvera;

import com.google.common.base.Predicate;
import com.ralvera.core.connection.Event;

import org.jivesoftware.smack.packet.Message;

/**
 * Accepts message events whose stanza has the given message type.
 */
public final class MessageReceivedFilter implements Predicate<Event> {
    private final Message.Type type;

    public MessageReceivedFilter(Message.Type type) {
        this.type = type;
    }

    @Override
    public boolean apply(Event event) {
        return event instanceof MessageEvent && ((MessageEvent) event).getMessage().getType() == type;
    }
}
