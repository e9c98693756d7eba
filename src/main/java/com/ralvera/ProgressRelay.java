package com.ralvera;

import com.ralvera.utils.observers.Observer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Passes each progress update it observes on to its own observers, on the caller's thread.
 */
public class ProgressRelay implements ProgressObservable, Observer<Progress> {
    private final Set<Observer<Progress>> observers = new CopyOnWriteArraySet<Observer<Progress>>();

    @Override
    public boolean addObserver(Observer<Progress> observer) {
        return observers.add(Preconditions.checkNotNull(observer));
    }

    @Override
    public boolean removeObserver(Observer<Progress> observer) {
        return observers.remove(observer);
    }

    @Override
    public void handleUpdate(Progress progress) {
        for (Observer<Progress> observer : observers) {
            observer.handleUpdate(progress);
        }
    }
}
