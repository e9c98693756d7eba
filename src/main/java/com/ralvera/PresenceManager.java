/*
 * Wires up the user's presence handling. It builds a converter on the server clock, a presence
 * table gated by connectivity, the sync adapter, and the holder for the user's own presence. The
 * own presence starts Online with this device's resource id and mobile flag. The adapter is
 * registered for Xmpp and XmppResume syncs and as the presence listener, the presence and
 * last-activity handlers are subscribed, and a first sync runs. Sync-state listener calls are
 * forwarded to the adapter.
 */
package com.ralvera;

import com.google.common.base.Supplier;
import com.ralvera.client.presence.InstancePresence;
import com.ralvera.core.SyncState;
import com.ralvera.core.connection.SyncManager;

public final class PresenceManager implements SyncStateObservable {
    public final PresenceTable presences;
    private final PresenceSyncAdapter syncAdapter;
    public final PresenceState presenceState;

    public PresenceManager(WiperClientApi appContext, UserAccountHolder accountHolder) {
        Preconditions.checkNotNull(appContext);
        PresenceConverter converter = new PresenceConverter(appContext.getServerClock());
        presences = new ConnectedPresenceRegistry(appContext.getConnectivityState(), converter);
        // The adapter and the event handler need the state, but the state needs the adapter. They
        // read it through this supplier, and presenceState is assigned before any of them is
        // registered or synced.
        PresenceStateSupplier stateSupplier = new PresenceStateSupplier();
        syncAdapter = new PresenceSyncAdapter(appContext, stateSupplier, converter);
        InstancePresence initialPresence = InstancePresence.builder()
                .instanceId(appContext.getConnectionSettings().getResourceId())
                .mobile(appContext.isMobile())
                .type(InstancePresence.Type.Online)
                .timestamp(UnixTime.now())
                .build();
        presenceState = new PresenceHolder(initialPresence, syncAdapter);
        appContext.getSyncManager().startSyncWithCallback(SyncManager.ResourceType.Xmpp, syncAdapter);
        appContext.getSyncManager().startSyncWithCallback(SyncManager.ResourceType.XmppResume, syncAdapter);
        appContext.getEventListenerRegistry().subscribe(new PresenceEventHandler(converter, presences, accountHolder, stateSupplier));
        appContext.getEventListenerRegistry().subscribe(new LastActivityHandler(converter, presences));
        appContext.getEventListenerRegistry().addPresenceListener(syncAdapter);
        // Sends the initial presence straight away.
        syncAdapter.sync();
    }

    @Override
    public final void addListener(SyncState.StateListener listener) {
        syncAdapter.addListener(listener);
    }

    @Override
    public final SyncState getState() {
        return syncAdapter.getState();
    }

    @Override
    public final void removeListener(SyncState.StateListener listener) {
        syncAdapter.removeListener(listener);
    }

    /**
     * Returns the outer presenceState field as it is at call time.
     */
    final class PresenceStateSupplier implements Supplier<PresenceState> {
        private PresenceStateSupplier() {
        }

        @Override
        public final PresenceState get() {
            return presenceState;
        }
    }
}
