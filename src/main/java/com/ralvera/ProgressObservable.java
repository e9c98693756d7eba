package com.ralvera;

import com.ralvera.utils.observers.Observer;

/**
 * Registration of progress observers; both methods return whether the set changed.
 */
public interface ProgressObservable {
    boolean addObserver(Observer<Progress> observer);

    boolean removeObserver(Observer<Progress> observer);
}
