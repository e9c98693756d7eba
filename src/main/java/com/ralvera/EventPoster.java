package com.ralvera;

import com.ralvera.core.connection.Event;

import java.util.Collection;

/**
 * Hands the server's events to their listeners: later on the event executor, or at once.
 */
public interface EventPoster {
    void post(Event event);

    void postAll(Collection<? extends Event> events);

    void postSynchronously(Event event);
}
