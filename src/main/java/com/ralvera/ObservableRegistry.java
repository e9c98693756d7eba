package com.ralvera;

import lombok.EqualsAndHashCode;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Listeners are registered through a future registry whose futures come from createSource; init
 * must run before register or unregister, or the registry field is still null.
 */
public abstract class ObservableRegistry<T extends ObservableRegistry.Listener> {
    private FutureRegistry<Object, ListenableFuture<Object>, T> observerSupport;

    public abstract Function<T, ListenableFuture<Object>> createSource();

    public final void register(T listener) {
        observerSupport.register(listener);
    }

    public final void init() {
        observerSupport = FutureRegistry.create(createSource());
    }

    /**
     * Cancels the listener's pending run, when it is registered; an absent listener is a no-op.
     */
    public final void unregister(T listener) {
        if (observerSupport.contains(listener)) {
            observerSupport.cancel(listener);
        }
    }

    @EqualsAndHashCode
    public static class Listener {
        public final Runnable action;

        public Listener(Runnable action) {
            this.action = action;
        }

        public static Listener of(Runnable runnable) {
            return new Listener(runnable);
        }
    }
}
