package com.ralvera;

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
}
