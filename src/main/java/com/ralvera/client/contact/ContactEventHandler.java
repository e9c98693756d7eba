/*
 * Forwards contact-updated connection events into the contact storage as keyed updates.
 */
package com.ralvera.client.contact;

import com.ralvera.core.connection.Event;
import com.ralvera.core.connection.FilteredEventListener;
import com.ralvera.ContactUpdatedEvent;

public class ContactEventHandler implements FilteredEventListener {
    private final ContactStorage contactStorage;

    public ContactEventHandler(ContactStorage contactStorage) {
        this.contactStorage = contactStorage;
    }
    
    @Override
    public boolean accepted(Event event) {
        return event.getType() == Event.Type.ContactUpdated;
    }

    @Override
    public void onEvent(Event event) {
        // The cast relies on accepted having let through only ContactUpdated events; any other
        // event class with that type would throw ClassCastException here.
        ContactUpdatedEvent contactUpdatedEvent = (ContactUpdatedEvent) event;
        contactStorage.putUpdate(contactUpdatedEvent.getKey(), contactUpdatedEvent.getContactUpdate());        
    }
}
