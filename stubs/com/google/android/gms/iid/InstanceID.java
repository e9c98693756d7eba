/*
 * Stand-in for Play Services' InstanceID (play-services-iid is not served): an id for this app
 * install and the tokens it holds per sender and scope, kept in memory. A token is minted here;
 * there is no Google service behind it.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InstanceID {
    public static final Store store = new Store();
    public static String currentVersion = "1";
    private static InstanceID instance;

    public final String instanceId = UUID.randomUUID().toString();

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    public String requestToken(String authorizedEntity, String scope, Bundle extras) {
        return instanceId + ":" + authorizedEntity + ":" + scope;
    }

    public static final class Store {
        private final Map<String, String> values = new HashMap<String, String>();

        public synchronized String get(String key) {
            return values.get(key);
        }

        public synchronized String getToken(String instanceId, String authorizedEntity, String scope) {
            return values.get(instanceId + "|" + authorizedEntity + "|" + scope);
        }

        public synchronized void saveToken(String instanceId, String authorizedEntity, String scope, String token, String version) {
            values.put(instanceId + "|" + authorizedEntity + "|" + scope, token);
            values.put("appVersion", version);
            values.put("lastToken", String.valueOf(System.currentTimeMillis() / 1000L));
        }
    }
}
