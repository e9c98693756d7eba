package com.ralvera;

import com.ralvera.utils.observers.Observer;

/**
 * The server configurations the client has been given, kept by XMPP domain and saved with the
 * client store.
 */
public final class ServerConfigStorage extends AbstractPersistentMap<ServerConfigStorage, Object, ServerConfig> {

    public ServerConfigStorage(ClientStore clientStore) {
        super(clientStore.getServerConfigs());
    }

    /** Keeps this configuration as the only one; null keeps none. */
    public void setConfig(ServerConfig config) {
        replaceAll(config == null ? java.util.Collections.<ServerConfig>emptyList() : java.util.Collections.singleton(config));
    }

    @Override
    public boolean addObserver(Observer<? super ServerConfigStorage> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public boolean removeObserver(Observer<? super ServerConfigStorage> observer) {
        return observers.removeObserver(observer);
    }

    @Override
    public void notifyObservers() {
        // The superclass constructor may notify before this field is set.
        if (observers != null) observers.notifyObservers();
    }

    private final ObservableValue<ServerConfigStorage> observers = ObservableValue.of(this);
}
