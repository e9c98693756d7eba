package com.ralvera;

import com.ralvera.utils.observers.Observer;

/**
 * A stream or task whose progress listeners are told of each step.
 */
public interface ProgressSource {
    boolean addListener(Observer<Progress> listener);

    boolean removeListener(Observer<Progress> listener);
}
