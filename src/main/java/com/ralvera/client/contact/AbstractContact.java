package com.ralvera.client.contact;

public abstract class AbstractContact implements Contact {
    @Override
    public int compareTo(Contact contact) {
        return contact.getLastEvent().compareTo(getLastEvent()); // Reversed order 
    }
}
