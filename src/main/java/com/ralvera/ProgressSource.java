package com.ralvera;

/**
 * A stream or task whose progress listeners are told of each step.
 */
public interface ProgressSource {
    boolean addListener(ValueListener<Progress> listener);

    boolean removeListener(ValueListener<Progress> listener);
}
