/*
 * Base for calls with a fixed, non-null opponent and two parallel listener stores: each listener
 * added goes both into the observer list and into a copy-on-write set, and removal takes it out of
 * both. notifyListeners walks only the set, whose iterator works on a snapshot, so listeners may
 * add or remove themselves during the callback.
 */
package com.ralvera;

import com.ralvera.client.calls.Call;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import lombok.NonNull;

public abstract class AbstractCall implements Call {
    public final ObservableValue<Call> observers = new ObservableValue<>(this);
    public final Set<Call.Listener> listeners = new CopyOnWriteArraySet<>();

    @NonNull
    public final CallOpponent opponent;

    /**
     * Checked by hand so that a null opponent fails at construction, since getPeer promises a
     * non-null result.
     */
    public AbstractCall(@NonNull CallOpponent opponent) {
        if (opponent == null) {
            throw new NullPointerException("opponent");
        }

        this.opponent = opponent;
    }

    @Override
    public final void addListener(Listener listener) {
        observers.addObserver(listener);
        listeners.add(listener);
    }

    @Override
    public final void removeListener(Listener listener) {
        observers.removeObserver(listener);
        listeners.remove(listener);
    }

    /**
     * Sends onCallStarted to each registered listener.
     */
    public void notifyListeners() {
        for (Call.Listener listener : listeners) {
            listener.onCallStarted(this);
        }
    }

    @Override
    @NonNull
    public final CallOpponent getPeer() {
        return opponent;
    }
}
