/*
 * Holds one analytics event: a name, a collection of named properties and a sticky flag. The
 * public constructors take properties as varargs and wrap them as a list, while create and
 * createSticky build events with no properties.
 */
package com.ralvera;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Analytics event for tracking support
 */
public final class AnalyticsEvent {
    /**
     * Read directly by MixpanelTracker.onEvent as the recorded event's name.
     */
    final String name;
    /**
     * A fixed-size list over the varargs array, or an empty list for create and createSticky;
     * onEvent iterates it in order.
     */
    Collection<EventProperty<?>> properties;
    private boolean sticky;

    private AnalyticsEvent(String name) {
        this(name, Collections.<EventProperty<?>>emptyList());
    }

    private AnalyticsEvent(String name, Collection<EventProperty<?>> properties) {
        this.name = name;
        this.properties = properties;
        this.sticky = false;
    }

    private AnalyticsEvent(String name, boolean sticky, Collection<EventProperty<?>> properties) {
        this.name = name;
        this.properties = properties;
        this.sticky = sticky;
    }

    public AnalyticsEvent(String name, boolean sticky, EventProperty<?>... properties) {
        this(name, sticky, Arrays.<EventProperty<?>>asList(properties));
    }

    public AnalyticsEvent(String name, EventProperty<?>... properties) {
        this(name, Arrays.<EventProperty<?>>asList(properties));
    }

    public static AnalyticsEvent create(String name) {
        return new AnalyticsEvent(name);
    }

    public static AnalyticsEvent createSticky(String name) {
        AnalyticsEvent event = new AnalyticsEvent(name);
        event.sticky = true;
        return event;
    }

}
