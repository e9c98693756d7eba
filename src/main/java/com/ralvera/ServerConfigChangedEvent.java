/*
 * event carrying a changed ServerConfig, either bound from JSON "data" or built in code
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class ServerConfigChangedEvent extends BaseEvent {

    private final ServerConfig serverConfig;

    public ServerConfigChangedEvent(
        @JsonProperty("version") String version,
        @JsonProperty("data") ServerConfig serverConfig
    ) {
        super(version);
        this.serverConfig = serverConfig;
    }

    /**
     * events built here have a null version, since they do not come from a parsed message
     */
    public static ServerConfigChangedEvent of(ServerConfig serverConfig) {
        return new ServerConfigChangedEvent(null, serverConfig);
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    @Override
    public Type getType() {
        return Type.ServerConfigChanged;
    }

}
