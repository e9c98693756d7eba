package com.ralvera.core.connection;

import com.ralvera.core.struct.FacebookThrottling;
import com.ralvera.core.struct.TServerConfig;
import com.ralvera.utils.CodeStyle;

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
}
