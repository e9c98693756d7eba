package com.ralvera;

import com.ralvera.core.connection.Event;

/**
 * Passes contact-updated events on to the contact list, for contacts it holds (a new contact comes
 * with its roster push, and a late event must not bring back one the roster removed); apply selects
 * which events this listener receives.
 */
public final class ContactUpdateListener implements EventListener {
    private final ContactList target;
    
    public ContactUpdateListener(ContactList target) {
        this.target = target;
    }
    
    @Override
    public final void onEvent(Object event) {
        // The cast only holds because apply accepts just ContactUpdated events.
        final ContactUpdatedEvent e = (ContactUpdatedEvent) event;
        
        if (target.get(e.getKey()) != null) {
            target.putContact(e.getKey(), e.getContactUpdate());
        }
    }
    
    @Override
    public final boolean apply(Object input) {
        return input instanceof Event && ((Event) input).getType() == Event.Type.ContactUpdated;
    }
}
