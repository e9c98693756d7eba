package com.ralvera;

import com.ralvera.utils.observers.Observer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tells its listeners of each progress step.
 */
public final class ProgressNotifier {
    private final Set<Observer<Progress>> listeners = new CopyOnWriteArraySet<Observer<Progress>>();

    public boolean addListener(Observer<Progress> listener) {
        return listeners.add(listener);
    }

    public boolean removeListener(Observer<Progress> listener) {
        return listeners.remove(listener);
    }

    public void notifyProgress(long current, long total) {
        Progress progress = new Progress(current, total);
        for (Observer<Progress> listener : listeners) {
            listener.handleUpdate(progress);
        }
    }
}
