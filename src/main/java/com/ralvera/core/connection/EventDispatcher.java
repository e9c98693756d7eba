/*
 * Declares event delivery for a collection of events, a single event, or a single event delivered
 * directly, which EventBusDispatcher does on the caller's thread.
 */
package com.ralvera.core.connection;

import java.util.Collection;

public interface EventDispatcher {
    void dispatch(Collection<? extends Event> events);
    void dispatch(Event event);
    void dispatchDirectly(Event event);
}
