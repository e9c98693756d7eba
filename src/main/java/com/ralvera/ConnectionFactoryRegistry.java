/*
 * Hands connection creation to the factory registered for the URI's scheme, and returns null when
 * no registered scheme list contains that scheme.
 */
package com.ralvera;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.AbstractXMPPConnection;

public final class ConnectionFactoryRegistry implements ConnectionFactory {
    private final HashMap<List<String>, ConnectionFactory> factories = new HashMap<List<String>, ConnectionFactory>();

    @Override
    public AbstractXMPPConnection createConnection(URI address, String domain) {
        for (final Map.Entry<List<String>, ConnectionFactory> entry : factories.entrySet()) {
            // Entries are scanned in HashMap order, so if two registered lists share a scheme,
            // which factory is used is not fixed.
            if (entry.getKey().contains(address.getScheme())) {
                return entry.getValue().createConnection(address, domain);
            }
        }
        return null;
    }

    public boolean registerFactory(List<String> schemes, ConnectionFactory factory) {
        Checks.notNull(schemes);
        // Keys compare by list equality, so the same schemes in another order count as a new key
        // and are accepted.
        if (factories.containsKey(schemes)) {
            return false;
        }
        factories.put(schemes, Checks.notNull(factory));
        return true;
    }
}
