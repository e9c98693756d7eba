package com.ralvera;

import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.ralvera.core.connection.Event;
import com.ralvera.utils.observers.Observer;

import org.jivesoftware.smack.packet.Presence;

/**
 * Where the server's events are handed out: to observers of the events a predicate accepts, or to
 * event listeners.
 */
public interface EventListenerRegistry {

    void addListener(Predicate<Event> predicate, Observer<Event> observer);

    void addPresenceListener(Supplier<Presence> supplier);

    void subscribe(EventListener listener);
}
