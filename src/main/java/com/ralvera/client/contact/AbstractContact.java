package com.ralvera.client.contact;

import org.apache.commons.lang3.ObjectUtils;

public abstract class AbstractContact implements Contact {
    @Override
    public int compareTo(Contact contact) {
        return ObjectUtils.compare(contact.getLastEvent(), getLastEvent()); // Reversed order, no last event sorts last
    }
}
