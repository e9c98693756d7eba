package com.ralvera.client.contact;

public abstract class AbstractContact implements Contact {
    @Override
    public int compareTo(Contact contact) {
        if (contact.getLastEvent() == null) {
            return getLastEvent() == null ? 0 : -1;
        }
        if (getLastEvent() == null) {
            return 1;
        }
        return contact.getLastEvent().compareTo(getLastEvent()); // Reversed order 
    }
}
