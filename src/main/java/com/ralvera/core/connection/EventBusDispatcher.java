/*
 * Keeps listeners, each paired with a filter, and delivers each dispatched event to every
 * registered listener whose filter accepts it. Ordinary dispatch hands each delivery to the
 * callback executor, while dispatchDirectly calls the listener on the caller's thread. A listener
 * registered without a filter is paired with a shared filter that accepts everything. Failures in
 * a filter, in a direct listener call, or in a listener run by the executor are logged and not
 * thrown, so one failing listener does not stop delivery to the rest.
 */
package com.ralvera.core.connection;

import com.google.common.util.concurrent.MoreExecutors;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import lombok.Data;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventBusDispatcher implements EventBus, EventDispatcher {

    private static final Logger log = LoggerFactory.getLogger(EventBusDispatcher.class);
    /**
     * A single shared instance that accepts every event, used for listeners added without a
     * filter.
     */
    private static final EventFilter DUMMY_FILTER = new DummyEventFilter();
    
    /**
     * The listener is the key, so adding the same listener again replaces its filter and does not
     * create a second entry. The concurrent map lets listeners be added or removed while a
     * dispatch is iterating, without a ConcurrentModificationException.
     */
    private final ConcurrentHashMap<EventListener, EventFilter> listeners = new ConcurrentHashMap<>();
    private final Executor listenerCallbackExecutor;
    
    public EventBusDispatcher(Executor listenerCallbackExecutor) {
        this.listenerCallbackExecutor = Validate.notNull(listenerCallbackExecutor);
    }
    
    /**
     * The direct executor runs each notification on the dispatching thread. Ordinary dispatch then
     * differs from dispatchDirectly only in that the runnable catches and logs listener exceptions
     * itself.
     */
    public EventBusDispatcher() {
        this(MoreExecutors.directExecutor());
    }
    
    @Override
    public void dispatch(Collection<? extends Event> events) {
        Validate.notNull(events);
        
        // A null element fails Validate.notNull in the single-event dispatch and ends the loop,
        // and the events before it have already been delivered.
        for(Event event : events) {
            dispatch(event);
        }
    }

    @Override
    public void dispatch(Event event) {
        dispatch(event, false);
    }
    
    @Override
    public void dispatchDirectly(Event event) {
        dispatch(event, true);
    }
    
    private void dispatch(Event event, boolean directly) {
        Validate.notNull(event);
        
        // Iteration over the concurrent map is weakly consistent, and no delivery order among
        // listeners is defined.
        for(Map.Entry<EventListener, EventFilter> listenerAndFilter : listeners.entrySet()) {
            tryToDispatchEvent(listenerAndFilter.getValue(), 
                    listenerAndFilter.getKey(), event, directly);
        }
        
    }
    
    @Override
    public void addListener(FilteredEventListener listener) {
        // The listener serves as its own filter.
        addListener(listener, listener);
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.put(
                Validate.notNull(listener), 
                DUMMY_FILTER);
    }

    @Override
    public void addListener(EventListener listener, EventFilter filter) {
        listeners.put(
                Validate.notNull(listener), 
                Validate.notNull(filter));
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }
    
    private void tryToDispatchEvent(EventFilter filter, EventListener listener, 
            Event event, boolean directly) {
        // This catch covers the filter, a direct listener call, and submission to the executor, so
        // the loop moves on to the next listener.
        try {
            if(filter.accepted(event)) {
                notifyListener(listener, event, directly);
            }
        }
        catch(Throwable ex) {
            log.warn("Caught exception while filtering event {} with filter {}", event, filter);
            log.error("Caught exception", ex);
        }
    }
    
    private void notifyListener(EventListener listener, Event event, boolean directly) {
        if(directly) {
            listener.onEvent(event);
        }
        else {
            listenerCallbackExecutor.execute(new NotifyListenerRunnable(listener, event));
        }   
    }

    /**
     * Lombok generates the constructor, and also equals, hashCode and toString based on the
     * listener and the event.
     */
    @Data
    private static final class NotifyListenerRunnable implements Runnable {
        private final EventListener listener;
        private final Event event;
        
        @Override
        public void run() {
            // Catching here is needed because exceptions thrown on an executor thread never reach
            // the try block in tryToDispatchEvent.
            try {
                listener.onEvent(event);
            }
            catch (Throwable ex) {
                log.warn("Caught exception while dispatching event {} to listener {}", event, listener);
                log.error("Caught exception", ex);
            }
            
        }
    }
    
    private static class DummyEventFilter implements EventFilter {

        @Override
        public boolean accepted(Event event) {
            return true;
        }
        
    }
}
