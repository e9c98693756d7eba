package com.ralvera;

import com.google.common.base.Predicate;

/**
 * A listener of the server's events: {@link #apply(Object)} selects the events it takes, and
 * {@link #onEvent(Object)} receives each one that passed.
 */
public interface EventListener extends Predicate<Object> {

    /** Receives an event {@link #apply(Object)} accepted. */
    void onEvent(Object event);
}
