package com.ralvera;

import com.google.common.base.Predicate;
import com.google.common.util.concurrent.MoreExecutors;
import com.ralvera.core.connection.Event;
import com.ralvera.utils.observers.Observer;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;

/**
 * The client's event bus: each event goes to the listeners that accept it and to the observers
 * whose predicate does, on the given executor unless posted synchronously; posted events are
 * handed out one at a time in the order they were posted.
 */
public final class EventDispatcher implements EventPoster {
    private static final Logger LOG = LoggerFactory.getLogger(EventDispatcher.class);

    private final Executor executor;
    private final Set<EventListener> listeners = new CopyOnWriteArraySet<EventListener>();
    private final Set<Pair<Predicate<Event>, Observer<Event>>> observers = new CopyOnWriteArraySet<Pair<Predicate<Event>, Observer<Event>>>();

    public EventDispatcher(Executor executor) {
        this.executor = MoreExecutors.newSequentialExecutor(Checks.checkNotNull(executor));
    }

    @Override
    public void post(final Event event) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                postSynchronously(event);
            }
        });
    }

    @Override
    public void postAll(Collection<? extends Event> events) {
        for (Event event : events) {
            post(event);
        }
    }

    @Override
    public void postSynchronously(Event event) {
        for (EventListener listener : listeners) {
            try {
                if (listener.apply(event)) {
                    listener.onEvent(event);
                }
            } catch (RuntimeException e) {
                LOG.error("Listener {} failed on {}", listener, event, e);
            }
        }
        for (Pair<Predicate<Event>, Observer<Event>> observer : observers) {
            if (observer.getLeft().apply(event)) {
                observer.getRight().handleUpdate(event);
            }
        }
    }

    public void addListener(Predicate<Event> predicate, Observer<Event> observer) {
        observers.add(ImmutablePair.of(predicate, observer));
    }

    public void subscribe(EventListener listener) {
        listeners.add(listener);
    }
}
