/*
 * Lets a service and its clients in the same process share the service object directly: onBind
 * hands out a LocalBinder whose getService returns the running service cast to its own class.
 * Clients call ServiceConnector.create with the service class and then bind, which both starts and
 * binds the service and returns a holder that receives the connection callbacks.
 */
package com.ralvera.android.utils.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ralvera.Checks;
import com.ralvera.ServiceBinder;
import com.ralvera.ServiceHolder;
import com.ralvera.android.app.WiperService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalBoundService<T extends LocalBoundService> extends WiperService {

    private static final Logger LOG = LoggerFactory.getLogger(LocalBoundService.class);

    private final ServiceBinder<T> binder = new LocalBinder();
    /**
     * The concrete service class, used by getService to cast the outer instance to T.
     */
    private final Class<? extends T> serviceClass;

    public static final class ServiceConnector<T extends LocalBoundService<T>> {
        public final Class<? extends T> serviceClass;

        private ServiceConnector(final Class<? extends T> serviceClass) {
            this.serviceClass = Checks.notNull(serviceClass);
        }

        public static <T extends LocalBoundService<T>> ServiceConnector<T> create(
                final Class<? extends T> serviceClass) {
            return new ServiceConnector<T>(serviceClass);
        }

        public final ServiceHolder<T> bind(final Context context) {
            LOG.debug("{} binding to {}", context,
                    serviceClass.getName());

            final BoundConnection connection = new BoundConnection();

            final Intent intent = new Intent(context, serviceClass);
            // Starting the service as well as binding it means it keeps running after the last
            // client unbinds, until it is stopped.
            context.startService(intent);
            // BIND_AUTO_CREATE creates the service if it is not already running; the holder is
            // returned at once, and the connection callbacks reach it later, asynchronously.
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);

            return connection;
        }

        @SuppressWarnings("RawUseOfParameterizedType")
        public final class BoundConnection extends ServiceHolder<T> {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                LOG.debug("{} connected", name);
                super.onServiceConnected(name, service);
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                LOG.debug("{} disconnected", name);
                super.onServiceDisconnected(name);
            }
        }
    }

    public LocalBoundService(final Class<? extends T> serviceClass) {
        this.serviceClass = Checks.notNull(serviceClass);
        Checks.checkInstance(serviceClass, this);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Every bind gets the same binder instance, whatever the intent.
        return this.binder;
    }

    @SuppressWarnings("RawUseOfParameterizedType")
    public final class LocalBinder extends Binder implements ServiceBinder<T> {

        @Override
        public final T getService() {
            final T service = serviceClass.cast(LocalBoundService.this);
            LOG.debug("Binder service requested, returning {}", service);
            return service;
        }
    }
}
