package com.ralvera;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Orders contacts by last-event time with the most recent first; a contact with no event yet
 * comes last.
 */
public abstract class AbstractContact implements Contact {
    @Override
    public int compareTo(Contact another) {
        return ObjectUtils.compare(another.getLastEvent(), getLastEvent());
    }
}
