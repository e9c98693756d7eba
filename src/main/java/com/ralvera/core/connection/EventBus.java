package com.ralvera.core.connection;

/**
 * Declares how listeners subscribe to events, either unfiltered or behind a filter, and how they
 * unsubscribe.
 */
public interface EventBus {
    
    void addListener(EventListener listener);
    void addListener(EventListener listener, EventFilter filter);
    void addListener(FilteredEventListener listener);
    
    void removeListener(EventListener listener);

}
