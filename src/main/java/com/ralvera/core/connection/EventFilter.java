/*
 * Declares the predicate that decides whether a listener receives an event.
 */
package com.ralvera.core.connection;

public interface EventFilter {
    boolean accepted(Event event);
}
