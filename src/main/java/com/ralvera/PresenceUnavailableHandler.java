/*
 * Marks every chat with a contact as inactive when that contact's presence becomes unavailable;
 * subclasses supply the chats that belong to the contact.
 */
package com.ralvera;

import com.ralvera.core.connection.Event;

import java.util.Set;

import lombok.val;

import org.jivesoftware.smackx.chatstates.ChatState;

public abstract class PresenceUnavailableHandler implements EventListener {

    @Override
    public boolean apply(Object input) {
        final Event event = (Event) input;
        return event.getType() == Event.Type.Presence && !((PresenceEvent) event).getPresence().isAvailable();
    }

    protected abstract Set<Chat2> getChatsOf(AccountId contactId);

    @Override
    public final void onEvent(Object event) {
        // The cast to PresenceEvent relies on the event having passed apply; the sender's JID is
        // parsed into the account ID used for the lookup.
        final Set<Chat2> chats = getChatsOf( JidParser.parse(((PresenceEvent) event).getPresence().getFrom() ));
        for (Chat2 chat : chats) {
            // After detecting contact offline, set his chat state to inactive
            chat.setChatState(ChatState.inactive);
        }
    }
}
