/*
 * Sends the user's own presence over XMPP. doSync converts the current presence from the state
 * supplier into a packet and sends it through the XMPP connection handler. Along the way it
 * records Synchronizing, then Synchronized or Failed, in a holder that listeners watch. get
 * supplies the same converted packet on demand, so the adapter can also act as the presence source
 * registered with the event registry.
 */
package com.ralvera;

import com.ralvera.core.AbstractSyncAdapter;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.core.SyncState;
import com.google.common.base.Functions;
import com.ralvera.client.presence.InstancePresence;

import org.jivesoftware.smack.packet.Presence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PresenceSyncAdapter extends AbstractSyncAdapter implements Supplier<Presence>, SyncStateObservable {
    private static final Logger LOG = LoggerFactory.getLogger(PresenceSyncAdapter.class);
    private final WiperClientApi context;
    private final Supplier<PresenceState> stateSupplier;
    private final PresenceConverter converter;
    /** The state of the presence sync, for the screens. */
    private final SyncStateHolder syncState = new SyncStateHolder();

    public PresenceSyncAdapter(WiperClientApi appContext, Supplier<PresenceState> stateSupplier, PresenceConverter converter) {
        super(appContext.getCallbackExecutor());
        this.context = appContext;
        // A supplier is held instead of the state because the state is built after this adapter.
        this.stateSupplier = Preconditions.checkNotNull(stateSupplier);
        this.converter = Preconditions.checkNotNull(converter);
    }

    @Override
    protected final ListenableFuture<Boolean> doSync() {
        PresenceState state = stateSupplier.get();
        // Listeners see Synchronizing before the send starts.
        syncState.setState(SyncState.Synchronizing);
        // Any successful send maps to true.
        final ListenableFuture<Boolean> result = Futures.transform(sendPresence(state.getPresence()), Functions.constant(Boolean.valueOf(true)));
        Futures.addCallback(result, new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(final Boolean sent) {
                syncState.setState(SyncState.Synchronized);
            }

            @Override
            public void onFailure(final Throwable t) {
                // Any failure of the send or the mapping leaves the state at Failed.
                syncState.setState(SyncState.Failed);
            }
        });
        return result;
    }

    @Override
    public final void addListener(final SyncState.StateListener listener) {
        syncState.addListener(listener);
    }

    @Override
    public final void removeListener(final SyncState.StateListener listener) {
        syncState.removeListener(listener);
    }

    @Override
    public final SyncState getState() {
        return syncState.getState();
    }

    public final ListenableFuture<Void> sendPresence(InstancePresence presence) {
        // Each call converts the presence afresh, so the packet carries the current type, status
        // and timestamp.
        return context.getXmppConnectionHandler().executeTask(new SendPresence(converter.toPresence(presence)));
    }

    @Override
    public Presence get() {
        LOG.debug("Providing current user presence.");
        // Reads the state at call time, so the override is included when one is set.
        return converter.toPresence(stateSupplier.get().getPresence());
    }

    @Override
    public String toString() {
        return "PresenceSyncAdapter";
    }
}
