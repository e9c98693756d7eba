package com.ralvera;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tells its listeners of each progress step; ValueListener delivers on the main thread.
 */
public final class ProgressNotifier {
    private final Set<ValueListener<Progress>> listeners = new CopyOnWriteArraySet<ValueListener<Progress>>();

    public boolean addListener(ValueListener<Progress> listener) {
        return listeners.add(listener);
    }

    public boolean removeListener(ValueListener<Progress> listener) {
        return listeners.remove(listener);
    }

    public void notifyProgress(long current, long total) {
        Progress progress = new Progress(current, total);
        for (ValueListener<Progress> listener : listeners) {
            listener.handleUpdate(progress);
        }
    }
}
