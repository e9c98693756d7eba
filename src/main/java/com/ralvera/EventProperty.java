/*
 * A named value on an event; MixpanelTracker records only Number and String values.
 */
package com.ralvera;

public interface EventProperty<T> {
    String getName();

    T getValue();
}
