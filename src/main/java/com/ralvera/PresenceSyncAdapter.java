package com.ralvera;

import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Functions;
import com.ralvera.client.presence.InstancePresence;

import org.jivesoftware.smack.packet.Presence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the effective presence on sync and supplies it as an XMPP packet.
 */
public class PresenceSyncAdapter extends AbstractSyncAdapter implements Supplier<Presence> {
    private static final Logger LOG = LoggerFactory.getLogger(PresenceSyncAdapter.class);
    private final WiperClientApi context;
    private final Supplier<PresenceState> stateSupplier;
    private final PresenceConverter converter;

    public PresenceSyncAdapter(WiperClientApi appContext, Supplier<PresenceState> stateSupplier, PresenceConverter converter) {
        super(appContext.getExecutor());
        this.context = appContext;
        this.stateSupplier = Preconditions.checkNotNull(stateSupplier);
        this.converter = Preconditions.checkNotNull(converter);
    }

    @Override
    protected final ListenableFuture<Boolean> doSync() {
        PresenceState state = stateSupplier.get();
        // Sync counts as successful once the send completes.
        return Futures.transform(sendPresence(state.getPresence()), Functions.a(Boolean.valueOf(true)));
    }

    public final ListenableFuture<Void> sendPresence(InstancePresence presence) {
        // Sends through the request queue, so delivery follows queue order.
        return context.getRequestQueue().submit(new SendPresence(converter.toPresence(presence)));
    }

    @Override
    public Presence get() {
        LOG.debug("Providing current user presence.");
        return converter.toPresence(stateSupplier.get().getPresence());
    }

    @Override
    public String toString() {
        return "PresenceSyncAdapter";
    }
}
