/*
 * Passes only the four account event types to the listener it is registered with, using a hash
 * lookup on the event's type; every other type is rejected.
 */
package com.ralvera.client.account;

import com.google.common.collect.Sets;
import com.ralvera.core.connection.Event;
import com.ralvera.core.connection.EventFilter;

import java.util.Set;

public class AccountEventFilter implements EventFilter {
    private static final Set<Event.Type> acceptedTypes = Sets.newHashSet(Event.Type.AccountAdded, Event.Type.AccountUpdated,
                                                                                 Event.Type.AccountRemoved, Event.Type.AccountConfirmed);

    @Override
    public boolean accepted(final Event event) {
        return acceptedTypes.contains(event.getType());
    }
}
