/*
 * Keeps one server config in a persistent storage backed by the cache's server config store, and
 * tells observers when a restore has loaded it. The constructor hands that store to the superclass
 * and registers this object as a cache listener. restore runs the persister's restore and passes
 * the loaded values to RestoreCallback, which stores them and then notifies observers. get reads
 * back the first stored value.
 */
package com.ralvera.client.server_config;

import com.ralvera.GeneralUtils;
import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.cache.Cache;
import com.ralvera.core.storage.SimplePersistentStorage;
import com.ralvera.core.struct.TServerConfig;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConfigStorage
    extends SimplePersistentStorage<ServerConfigStorage, String, TServerConfig> {

    private static final Logger log = LoggerFactory.getLogger(ServerConfigStorage.class);

    private final ObservableSupport<ServerConfigStorage> observableSupport = new ObservableSupport<>(this);
    private final RestoreCallback restoreCallback = new RestoreCallback();

    public ServerConfigStorage(Cache cache) {
        super(cache.getServerConfigStore());

        cache.addListener(this);
    }

    @Override
    public void put(final TServerConfig value) {
        overwrite(Collections.singleton(value));
    }

    @Override
    public ListenableFuture<Void> restore() {
        log.error("ServerConfigStorage restore was called");

        // With no persister there is nothing to load, so an already completed future is returned
        // and observers are not notified.
        return (persister == null) ? Futures.<Void>immediateFuture(GeneralUtils.nullVoid)
                                   : Futures.transform(persister.restore(), restoreCallback);
    }

    public TServerConfig get() {
        // Returns null when nothing is stored; otherwise the first value in iteration order, which
        // is the only one when contents holds a single entry.
        return (contents.size() > 0) ? contents.values().iterator().next()
                                     : null;
    }

    @Override
    public void addObserver(final Observer<? super ServerConfigStorage> observer) {
        observableSupport.addObserver(observer);
    }

    @Override
    public void notifyObservers() {
        observableSupport.notifyObservers();
    }

    @Override
    public int observersCount() {
        return observableSupport.observersCount();
    }

    @Override
    public void removeObserver(final Observer<? super ServerConfigStorage> observer) {
        observableSupport.removeObserver(observer);
    }

    @Override
    public void removeObservers() {
        observableSupport.removeObservers();
    }

    private class RestoreCallback implements Function<Iterable<TServerConfig>, Void> {

        @Override
        public Void apply(final Iterable<TServerConfig> result) {
            // This resolves to the inherited put that takes an Iterable, not the single-value put
            // above; notifying only after storing means observers reading get see the restored
            // config.
            put(result);
            notifyObservers();

            return GeneralUtils.nullVoid;
        }
    }
}
