/*
 * Carries a sender, a Smack chat state and a whisper flag as one immutable event, reported under
 * the chat state event type.
 */
package com.ralvera;

import com.ralvera.core.connection.Event;

import lombok.Data;

import org.jivesoftware.smackx.chatstates.ChatState;

@Data
public final class ChatStateEvent implements Event {
    private final String from;
    private final ChatState chatState;
    private final boolean whisper;

    private ChatStateEvent(String from, ChatState chatState, boolean whisper) {
        this.from = from;
        this.chatState = chatState;
        this.whisper = whisper;
    }

    /**
     * This is the only way to build one, since the constructor is private; all three values are
     * stored exactly as given, with no null checks.
     */
    public static ChatStateEvent of(String from, ChatState chatState, boolean whisper) {
        return new ChatStateEvent(from, chatState, whisper);
    }

    @Override
    public Type getType() {
        return Event.Type.ChatStateEvent;
    }

}
