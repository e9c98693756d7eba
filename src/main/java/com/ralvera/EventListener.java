package com.ralvera;

import com.ralvera.core.connection.Event;
import com.ralvera.utils.observers.Observer;
import com.google.common.base.Predicate;

/**
 * A listener both filters events and observes the ones that pass the filter.
 */
public interface EventListener extends Predicate<Event>, Observer<Event> {
}
