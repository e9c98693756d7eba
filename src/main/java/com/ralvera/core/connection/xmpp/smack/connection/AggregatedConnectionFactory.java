/*
 * Routes connection creation to sub-factories chosen by URI scheme. Each sub-factory is registered
 * under a list of schemes. createConnection hands the URI and server ID to a registered factory
 * whose list contains the URI's scheme, or returns null if none does. Registrations live in an
 * unsynchronized map and are removed by factory identity.
 */
package com.ralvera.core.connection.xmpp.smack.connection;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.jivesoftware.smack.AbstractXMPPConnection;

public class AggregatedConnectionFactory implements ConnectionFactory {

    /**
     * Keys compare by list content, so two equal scheme lists count as one registration, while
     * overlapping but unequal lists are both kept.
     */
    private final HashMap<List<String>, ConnectionFactory> aggregatedFactoriesMap = new HashMap<List<String>, ConnectionFactory>();

    public boolean registerSubFactory(List<String> schemas, ConnectionFactory factory) {
        Validate.notNull(schemas);

        // A list equal to one already registered is refused with false, and the earlier factory
        // stays in place.
        if ( aggregatedFactoriesMap.containsKey(schemas) ) {
            return false;
        }

        aggregatedFactoriesMap.put(schemas, Validate.notNull(factory));

        return true;
    }

    public void unregisterSubFactory(ConnectionFactory factory) {
        Iterator<Map.Entry<List<String>, ConnectionFactory>> iterator = aggregatedFactoriesMap.entrySet().iterator();
        while ( iterator.hasNext() ) {
            Map.Entry<List<String>, ConnectionFactory> entry = iterator.next();
            // Matches by reference, not equals, and removes every entry holding this factory, so a
            // factory registered under several lists is dropped from all of them.
            if ( entry.getValue() == factory ) {
                iterator.remove();
            }
        }
    }

    @Override
    public AbstractXMPPConnection createConnection(URI xmppServerUri, String xmppServerID) {
        // HashMap iteration order is unspecified, so when two lists share a scheme, which factory
        // is chosen is not fixed.
        for ( Map.Entry<List<String>, ConnectionFactory> entry : aggregatedFactoriesMap.entrySet() ) {
            if ( entry.getKey().contains(xmppServerUri.getScheme()) ) {
                return entry.getValue().createConnection(xmppServerUri, xmppServerID);
            }
        }

        return null;
    }
}
