/*
 * Immutable event that carries the chat state reported by a sender, along with a whisper flag, and
 * always reports the ChatStateEvent type.
 */
package com.ralvera.core.protocol.event.xmpp;

import com.ralvera.core.connection.Event;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

import org.jivesoftware.smackx.chatstates.ChatState;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class ChatStateEvent implements Event {

    @Override
    public Type getType() {
        return Type.ChatStateEvent;
    }

    private final String    from;
    private final ChatState chatState;
    private final boolean   whisper;

    /**
     * This is the only public way to create one, because the generated constructor is private.
     */
    public static ChatStateEvent of(String from, ChatState chatState, boolean whisper) {
        return new ChatStateEvent(from, chatState, whisper);
    }

}
