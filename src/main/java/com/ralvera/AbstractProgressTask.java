/*
 * Base for progress-reporting tasks: subclasses publish progress through the public listeners
 * relay, and observers registered on the task are attached to that same relay.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;

public abstract class AbstractProgressTask<V> implements ProgressTask<V> {

    public final ProgressRelay listeners = new ProgressRelay();

    @Override
    public final boolean addObserver(Observer<Progress> observer) {
        return this.listeners.addObserver(observer);
    }

    @Override
    public final boolean removeObserver(Observer<Progress> observer) {
        return this.listeners.removeObserver(observer);
    }
}
