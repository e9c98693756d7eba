/*
 * Handles incoming presence events. Each packet is converted and stored in the presence table
 * under the sender's bare JID. When the presence comes from another active instance of the user's
 * own account, its custom status is copied into this instance's base presence. apply accepts only
 * Presence events.
 */
package com.ralvera;

import com.google.common.base.Supplier;
import com.ralvera.client.presence.InstancePresence;
import com.ralvera.core.connection.Event;

import java.util.Set;

import org.jivesoftware.smack.packet.Presence;

final class PresenceEventHandler implements EventListener {
    /**
     * Presence types that do not count as the account being active elsewhere.
     */
    private final Set<InstancePresence.Type> offlineTypes = ArrayUtils.asSet(new InstancePresence.Type[]{InstancePresence.Type.Offline,
            InstancePresence.Type.Unknown});
    private final PresenceConverter converter;
    private final PresenceTable presences;
    private final UserAccountHolder accountHolder;
    private final Supplier<PresenceState> stateSupplier;

    public PresenceEventHandler(PresenceConverter converter, PresenceTable presences, UserAccountHolder accountHolder, Supplier<PresenceState> stateSupplier) {
        this.converter = converter;
        this.presences = presences;
        this.accountHolder = accountHolder;
        this.stateSupplier = stateSupplier;
    }

    @Override
    public final void onEvent(Object payload) {
        Presence xmppPresence = ((PresenceEvent) payload).getPresence();
        InstancePresence presence = converter.fromPresence(xmppPresence);
        String jid = JidUtils.bareJidOrNull(xmppPresence.getFrom());
        // Storing is skipped when no table is given, but the own-account check below still runs.
        if (presences != null) {
            presences.storePresence(jid, presence);
        }

        // Only an active presence from the user's own bare JID can supply a status to adopt.
        if (StringUtils2.same(accountHolder.account.getJID(), jid) && !offlineTypes.contains(presence.getType())) {
            PresenceState state = stateSupplier.get();
            InstancePresence currentPresence = state.getPresence();
            // Presences carrying this instance's own id are skipped, so only other instances
            // affect the status.
            if (!StringUtils2.same(currentPresence.instanceId, presence.instanceId)) {
                // swapBasePresence only replaces the base. It neither sends nor notifies
                // observers, so the adopted status goes out with the next send.
                state.swapBasePresence(currentPresence.withCustomStatus(presence.customStatus));
            }
        }
    }

    @Override
    public final boolean apply(Object event) {
        return ((Event)event).getType().equals(Event.Type.Presence);
    }
}
