package com.ralvera;

/**
 * Orders contacts by last-seen time with the most recent first.
 */
public abstract class AbstractContact implements Contact {
    @Override
    public int compareTo(Contact another) {
        return another.getLastSeen().compareWith(getLastSeen());
    }
}
