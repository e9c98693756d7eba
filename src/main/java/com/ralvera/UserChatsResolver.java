package com.ralvera;

import com.ralvera.core.connection.Event;

import java.util.Set;

/**
 * Refreshes the chats with a user when that user's account changes, so their names and avatars
 * show the update.
 */
public abstract class UserChatsResolver implements EventListener {

    protected abstract Set<Chat2> findChats(AccountId userId);

    @Override
    public boolean apply(Object input) {
        return ((Event) input).getType() == Event.Type.AccountUpdated;
    }

    @Override
    public final void onEvent(Object event) {
        for (Chat2 chat : findChats(((AccountEvent) event).getKey())) {
            chat.notifyObservers();
        }
    }
}
