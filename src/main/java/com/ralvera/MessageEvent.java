/*
 * Wraps a Smack message packet as an event of the message type.
 */
package com.ralvera;

import com.ralvera.core.connection.Event;

import lombok.Getter;

@Getter
public final class MessageEvent implements Event {
    private final org.jivesoftware.smack.packet.Message message;

    public MessageEvent(org.jivesoftware.smack.packet.Message message) {
        this.message = message;
    }

    /**
     * Reads the type straight from the wrapped packet, so it throws a NullPointerException if the
     * event was built with a null message.
     */
    public org.jivesoftware.smack.packet.Message.Type getMessageType() {
        return message.getType();
    }

    @Override
    public Type getType() {
        return Event.Type.Message;
    }
}
