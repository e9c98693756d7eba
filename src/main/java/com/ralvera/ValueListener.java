/*
 * Hands each update to the main thread as its own task carrying its value, so every update leads
 * to one deliver call, unlike the throttled listener.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;

public abstract class ValueListener<T> implements Observer<T> {

    @Override public final void handleUpdate(T value) {
        MainThreadExecutor.getInstance().execute(new DeliveryTask(value));
    }

    /**
     * Captures the value at update time, so a later update can't change what an earlier task
     * delivers.
     */
    final class DeliveryTask implements Runnable {
        private final T value;

        public DeliveryTask(T value) {
            this.value = value;
        }

        @Override public final void run() {
            deliver(value);
        }
    }

    protected abstract void deliver(T value);
}
