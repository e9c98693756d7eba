/*
 * Wraps a Smack chat message as an event of type Message, exposing the message through a generated
 * getter; it holds no other state.
 */
package com.ralvera.core.protocol.event.xmpp;

import com.ralvera.core.connection.Event;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jivesoftware.smack.packet.Message;

@Getter
@RequiredArgsConstructor
public class MessageEvent implements Event {

    private final Message message;

    @Override
    public Type getType() {
        return Type.Message;
    }

}
