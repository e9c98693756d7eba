/*
 * Reacts to presence events showing that the contact of the currently active chat is available.
 * apply acts as a filter, and onEvent repeats the same check before asking the active chat to
 * update its chat state. Nothing happens when no chat is active or when the presence belongs to
 * another contact.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.ralvera.core.connection.Event;


import org.apache.commons.lang3.ObjectUtils;
import org.jivesoftware.smack.packet.Presence;

public final class PresenceAvailabilityHandler implements EventListener {

    private final ActiveChatMaintainer chatHolder;

    public PresenceAvailabilityHandler(ActiveChatMaintainer chatHolder) {
        this.chatHolder = chatHolder;
    }

    @Override
    public final boolean apply(Object input) {
        final Event event = (Event) input;
        final Optional<Chat2> chatOptional = chatHolder.activeChat;
        if (chatOptional.isPresent()) {
            final Chat2 chat = chatOptional.get();
            return isAvailableFor(event, chat);
        } else {
            return false;
        }
    }

    /**
     * Non-presence events return false before the cast to PresenceEvent; ObjectUtils.equals treats
     * two null IDs as equal.
     */
    private static boolean isAvailableFor(Event event, Chat2 chat) {
        if (event.getType() == Event.Type.Presence) {
            final Presence presence = ((PresenceEvent) event).getPresence();
            final AccountId contactId = JidParser.parse(presence.getFrom());
            return presence.isAvailable() && ObjectUtils.equals(contactId, chat.contact);
        } else {
            return false;
        }
    }

    @Override
    public final void onEvent(Object input) {
        final Event event = (Event) input;
        final Optional<Chat2> chatOptional = chatHolder.activeChat;
        if (chatOptional.isPresent()) {
            final Chat2 activeChat = chatOptional.get();
            if (isAvailableFor(event, activeChat)) {
                activeChat.updateChatState();
            }
        }
    }
}
