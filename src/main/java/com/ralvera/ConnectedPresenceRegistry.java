/*
 * A presence table that hides everything it stores while the connection is down. Lookups return
 * the empty presence or an empty set unless the connectivity state reports connected. Every
 * connectivity change re-notifies this table's observers so they can read again.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.collect.ImmutableSortedSet;
import com.ralvera.client.presence.InstancePresence;

public final class ConnectedPresenceRegistry
        extends PresenceTable {
    private static final ImmutableSortedSet<InstancePresence> EMPTY2 = ImmutableSortedSet.of();
    private final ConnectivityState connectivity;

    public ConnectedPresenceRegistry(ConnectivityState connectivity, PresenceConverter converter) {
        super(converter);
        this.connectivity = Preconditions.checkNotNull(connectivity);
        // Re-notify own observers whenever the connectivity state changes
        connectivity.addObserver(new Observer<Object>() {
            @Override
            public void handleUpdate(Object data) {
                // The stored map is not touched here. Only what the lookups return changes, so
                // observers have to be told to re-read even though no presence was stored.
                ConnectedPresenceRegistry.this.notifyObservers();
            }
        });
    }

    @Override
    public final InstancePresence getPresence(String bareJID) {
        // Presences stored while offline stay in the table and become visible again as soon as the
        // state reports connected.
        return connectivity.isConnected() ? super.getPresence(bareJID) : InstancePresence.empty;
    }

    @Override
    public final ImmutableSortedSet<InstancePresence> getPresences(String bareJID) {
        return connectivity.isConnected() ? super.getPresences(bareJID) : EMPTY2;
    }
}
