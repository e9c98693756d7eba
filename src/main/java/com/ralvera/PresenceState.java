/*
 * Contract for the user's own presence: a base presence and an optional override whose combination
 * is the effective presence. That presence can be read through get or getPresence and observed. In
 * PresenceHolder the Optional futures are present only when a send was started.
 */
package com.ralvera;

import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Optional;
import com.ralvera.client.presence.InstancePresence;

public interface PresenceState extends Supplier<InstancePresence>, Observable<InstancePresence> {
    Optional<ListenableFuture<Void>> applyPresence(InstancePresence presence);

    InstancePresence getPresence();

    Optional<ListenableFuture<Void>> setOverride(InstancePresence presence);

    InstancePresence getBasePresence();

    Optional<InstancePresence> getOverride();

    InstancePresence swapBasePresence(InstancePresence presence);

    Optional<ListenableFuture<Void>> clearOverride();
}
