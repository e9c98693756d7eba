package com.ralvera;

import com.google.common.collect.ImmutableList;

import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The process-wide sink of analytics events. Events stay on the device: each one is written to
 * the "Analytics" log and handed to the registered sinks; nothing is sent over the network.
 */
public final class EventTracker {
    public interface Sink {
        void onTrackedEvent(TrackedEvent event);
    }

    private static final Logger LOG = LoggerFactory.getLogger("Analytics");
    private static final EventTracker INSTANCE = new EventTracker();

    private final CopyOnWriteArrayList<Sink> sinks = new CopyOnWriteArrayList<>();

    private EventTracker() {
    }

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void log(TrackedEvent event) {
        LOG.debug("event {}", event);
        for (Sink sink : sinks) {
            sink.onTrackedEvent(event);
        }
    }

    public void addSink(Sink sink) {
        sinks.addIfAbsent(sink);
    }

    public void removeSink(Sink sink) {
        sinks.remove(sink);
    }

    public ImmutableList<Sink> getSinks() {
        return ImmutableList.copyOf(sinks);
    }
}
