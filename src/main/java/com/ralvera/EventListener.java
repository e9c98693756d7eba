package com.ralvera;

import com.ralvera.core.connection.Event;
import com.ralvera.utils.observers.Observer;

/**
 * A listener both filters events and observes the ones that pass the filter.
 */
public interface EventListener extends Filter<Event>, Observer<Event> {
}
