package com.ralvera.core.connection;

import com.ralvera.core.struct.FacebookThrottling;
import com.ralvera.core.struct.TServerConfig;
import com.ralvera.utils.CodeStyle;

import java.net.URI;

public abstract class AbstractServerInfo implements ServerInfo {
    
    /**
     * Starts from defaults so the getter returns a value even before any server config arrives.
     */
    private FacebookThrottling facebookThrottling = FacebookThrottling.withDefaults();
    
    /**
     * A null config keeps whatever throttling was last applied, so a missing config never clears
     * it back to null.
     */
    protected void setServerConfig(TServerConfig serverConfig) {
        if (serverConfig == null) {
            CodeStyle.noop("Leave last known parameters");
        }
        else {
            facebookThrottling = serverConfig.getFacebookThrottling();
        }
    }

    public FacebookThrottling getFacebookThrottling() {
        return facebookThrottling;
    }

    /**
     * Where avatars are uploaded; null while unknown.
     */
    public abstract URI getAvatarUploadUri();

    /**
     * The legacy server config names no album upload addresses and no media frontend: they stay
     * unknown (null).
     */
    @Override
    public URI getUserAlbumUrl() {
        return null;
    }

    @Override
    public URI getRoomAlbumUrl() {
        return null;
    }

    @Override
    public String getLocale() {
        return null;
    }

    /**
     * Nor does it carry the call signaling timeouts, so there is no value to give.
     */
    @Override
    public int getPort() {
        return CodeStyle.<Integer>stub();
    }

    @Override
    public int getMaxRetries() {
        return CodeStyle.<Integer>stub();
    }
}
