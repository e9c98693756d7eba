/*
 * Service connection that keeps the currently bound service and tells registered listeners when it
 * connects or disconnects. Only a binder that is a ServiceBinder supplies the service object;
 * other binders are ignored. Listeners added while a service is bound are told about it at once.
 * whenConnected turns that into a future that completes on the next connection, or fails if the
 * service is unbound first.
 */
package com.ralvera;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.common.base.Optional;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

public class ServiceHolder<T> implements ServiceConnection {

    public final AtomicReference<T> service = new AtomicReference<>();
    /**
     * Copy-on-write so that listeners can remove themselves while being notified, as
     * ConnectionFuture does, without disturbing the loop.
     */
    private final Set<ServiceListener<T>> listeners = new CopyOnWriteArraySet<ServiceListener<T>>();

    public final T getBinding() {
        return service.get();
    }

    public static <T> Function<ServiceHolder<T>, Optional<T>> getService() {
        return new ServiceToOptional<T>();
    }

    public void addListener(ServiceListener<T> listener) {
        listeners.add(listener);

        // Replays the current service to a late listener; Optional's set holds zero or one
        // element, so this runs at most once.
        for (T target : Optional.fromNullable(service.get()).asSet()) {
            listener.onConnected(target);
        }
    }

    public ListenableFuture<T> whenConnected() {
        Optional<T> target = Optional.fromNullable(service.get());

        if (target.isPresent()) {
            return Futures.immediate(target.get());
        } else {
            // If the service connects between the check above and this registration, addListener
            // replays it, so the future still completes.
            ConnectionFuture<T> listener = new ConnectionFuture<>(this);
            addListener(listener);
            return listener.future;
        }
    }

    public void removeListener(ServiceListener<T> listener) {
        listeners.remove(listener);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (binder instanceof ServiceBinder) {
            T target = ((ServiceBinder<T>) binder).getService();
            service.set(target);

            for (ServiceListener<T> listener : listeners) {
                listener.onConnected(target);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        T target = service.get();

        for (ServiceListener<T> listener : listeners) {
            listener.onDisconnected(target);
        }

        // Cleared only after the listeners have run, so they receive the service that is going
        // away.
        service.set(null);
    }

    public static interface ServiceListener<T> {

        void onDisconnected(T service);

        void onConnected(T service);

    }

    static final class ConnectionFuture<T> implements ServiceListener<T> {

        final SettableFuture<T> future;
        private final ServiceHolder<T> holder;

        public ConnectionFuture(ServiceHolder<T> holder) {
            future = SettableFuture.create();
            this.holder = holder;
        }

        @Override
        public void onDisconnected(T instance) {
            holder.removeListener(this);
            // A disconnect before any connection fails the waiting future instead of leaving it
            // pending.
            future.setException(new IllegalStateException("Service unbound"));
        }

        @Override
        public void onConnected(T instance) {
            holder.removeListener(this);
            future.set(instance);
        }

    }

    static final class ServiceToOptional<T> implements Function<ServiceHolder<T>, Optional<T>> {

        private ServiceToOptional() {}

        @Override
        public Optional<T> apply(ServiceHolder<T> input) {
            return Optional.fromNullable(input.service.get());
        }

    }

}
